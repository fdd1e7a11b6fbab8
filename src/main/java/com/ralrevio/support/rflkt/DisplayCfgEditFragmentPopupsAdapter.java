/*
 * Shows each popup page as a horizontal row holding a text label and a preview image, with the
 * views built in code. The constructor decodes the background picture for the device type once. A
 * page without a bitmap shows that background while an AsyncTask renders the page, composites it
 * onto the background and stores the result on the page. notifyDataSetChanged then redraws the row
 * from the stored bitmap. mRendering is read and written from populateView and onPostExecute, both
 * on the main thread, and stops a second render from starting while one is pending for the same
 * page.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Used in DisplayCfgEditFragmentPopups to display the popup pages of a DisplayConfiguration.
 *
 */
@SuppressWarnings("unused")
class DisplayCfgEditFragmentPopupsAdapter extends ArrayAdapter<DisplayPage> {
	
	private static final String TAG = "DisplayCfgEditFragmentPopupsAdapter";
	private static final Logger L = new Logger(TAG);
	
	/**
	 * When true, the text view is added before the image view, so the label sits on the left.
	 */
	private final boolean mTextFirst;
	
	private final DisplayCfgType mDisplayCfgType;
	
	/**
	 * Shown as the placeholder while a page renders, and used as the base image the rendered page
	 * is composited onto.
	 */
	private final Bitmap mBackgroundBitmap;
	
	/**
	 * Pages with a render in progress. Membership follows DisplayPage's equals and hashCode.
	 */
	private final Set<DisplayPage> mRendering = new HashSet<>();

	public DisplayCfgEditFragmentPopupsAdapter(Context context, boolean textFirst, DisplayCfgType type) {
		super(context, 0);
		
		L.d("construct");
		
		this.mTextFirst = textFirst;
		this.mDisplayCfgType = type;
		
		final InputStream bis;
        // Each supported type maps to its own raw background resource; any other constant throws.
        switch (mDisplayCfgType) {
        default:
        	throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
        	
        case RFLKT:
        	bis = context.getResources().openRawResource(R.raw.rflkt_background);
        	break;
      
        case ECHO:
        	bis = context.getResources().openRawResource(R.raw.echo_background);
        	break;
        	
        case TIMEX:
        	bis = context.getResources().openRawResource(R.raw.timex_background);
        	break;
        	
        }
		
		mBackgroundBitmap = BitmapFactory.decodeStream(bis);
	}
	
	/**
	 * Weights of 1 and 1.3 split the row width, about 43% for the image and 57% for the text
	 * (1/2.3 and 1.3/2.3), inside 40 px padding. populateView fills both children.
	 */
	public View createView(Context context, DisplayPage item) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				
        ImageView iv = new ImageView(context);
        TextView tv = new TextView(context);
		
		linearLayout.setPadding(40, 40, 40, 40);
		if (mTextFirst) {
			linearLayout.addView(tv);
			linearLayout.addView(iv);
		} else {
			linearLayout.addView(iv);
			linearLayout.addView(tv);
		}
		
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		iv.setLayoutParams(iv_lp);
		
		LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f);

		tv.setLayoutParams(tv_lp);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		
		populateView(linearLayout, item);
		
		return linearLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DisplayPage item = getItem(position);
		
		// A recycled view keeps its two children and only their content is refreshed, which works
		// because every row is built by createView.
		if (convertView != null) {
			populateView(convertView, item);
		} else {				
			convertView = createView(getContext(), item);
		}
		
		return convertView;
    }
	
	/**
	 * Children are recognised by type, not position, so the same code works for either order; any
	 * other child type throws.
	 */
	public void populateView(View convertView, final DisplayPage displayPage) {
		
		LinearLayout linearLayout = (LinearLayout) convertView;
		
		final int childCount = linearLayout.getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			final View child = linearLayout.getChildAt(i);
			
			if (child instanceof ImageView) {
				final ImageView imageView = (ImageView) child;
				
				if (displayPage != null) {
					final Bitmap bitmap = displayPage.getBitmap();
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						// Skipping pages already in mRendering stops repeated getView calls from
						// starting duplicate renders for one page.
						if (!mRendering.contains(displayPage)) {
							imageView.setImageBitmap(mBackgroundBitmap);
							L.i("populateView render page", displayPage.getPageIndex());
							mRendering.add(displayPage);
							new AsyncTask<Void, Void, Bitmap>() {

				    			@Override
				    			protected Bitmap doInBackground(Void... params) {
				    				// Runs on a worker thread: the page is rendered for the device
				    				// type, then placed at that device's screen position within
				    				// the background.
				    				final Bitmap bitmap = DisplayPageRenderer.render(getContext(), displayPage, mDisplayCfgType);
									final RflktBitmap.ScreenPosWrtBackground screenPos;
									switch (mDisplayCfgType) {
						            default:
						            	throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
						            	
						            case RFLKT:
						            	screenPos = RflktBitmap.RFLKT_BACKROUND_SCREEN_POS;
						            	break;
						          
						            case ECHO:
						            	screenPos = RflktBitmap.ECHO_BACKROUND_SCREEN_POS;
						            	break;
						            	
						            case TIMEX:
						            	screenPos = RflktBitmap.TIMEX_BACKROUND_BUTTONS_SCREEN_POS;
						            	break;
						            }
				    				return RflktBitmap.create(bitmap, mBackgroundBitmap, screenPos);
								}

				    			@Override
				    	        protected void onPostExecute(Bitmap result) {
				    				// Once the bitmap is stored, later populateView calls use it
				    				// directly instead of rendering again.
				    				displayPage.setBitmap(result);
				    				mRendering.remove(displayPage);
				    				notifyDataSetChanged();
				    	        }
				    		}.execute();
						}
					}
					imageView.setTag(displayPage);
				} else {
					// A null page leaves the image invisible rather than removing it.
					imageView.setAlpha(0);
				}
			} else if (child instanceof TextView) {
				TextView textView = (TextView) child;
				
				final String comment = displayPage.getComment();
				
				if (comment != null) {
					// The first line becomes bold and the rest italic, each on its own line. For
					// example, "Speed\nAvg" becomes "<b>Speed</b><i><br>Avg</i>". The comment text
					// is inserted as HTML without escaping.
					final String cs[] = comment.split("\n");
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < cs.length; j++) {
						if (j == 0) {
							sb.append("<b>");
							sb.append(cs[0]);
							sb.append("</b><i>");
						} else {
							sb.append("<br>");
							sb.append(cs[j]);
						}
					}
					sb.append("</i>");
					
					textView.setText(Html.fromHtml(sb.toString()));
				} else {
					textView.setText("");
				}
				
			} else {
				throw new AssertionError("Unexptected child " + child.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Replaces the whole list and redraws it; the pages passed in become the adapter's items.
	 */
	public void refresh(Collection<DisplayPage> pages) {
		L.d("refresh", pages.size(), "pages");
		clear();
		addAll(pages);
		notifyDataSetChanged();
	}
	
}
