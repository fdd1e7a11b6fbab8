/*
 * Lets the user edit a display page by tapping it. The page is rendered onto a device background
 * image shown in an ImageView. A press is mapped from view coordinates to bitmap coordinates, then
 * to device-screen coordinates, to find the group under the finger, and that group's frame is
 * mapped back the other way to place a highlight outline over it. On release, a chain of option
 * and text dialogs changes the group's key, value, icon or title, after which the page is rendered
 * again and stored as JSON in the hosting activity's result. The page and configuration type are
 * read from the hosting activity on each access, and render must run before any touch so that the
 * bitmap size used for scaling is known.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrevio.common.display.DisplayElementBitmap;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayIcon;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DisplayPageEditFragment extends Fragment {
    
    private static final Logger L = new Logger("DisplayPageEditFragment");
    
    /**
     * The first dialog's listener compares the chosen entry against these constants with equals to
     * decide which edit path to take.
     */
    private static final UserRequest.Option OPTION_CHANGE_DATA  = new UserRequest.Option(R.drawable.ic_action_favorite, R.string.display_dlg_edit_widget_option_data);
    
    private static final UserRequest.Option OPTION_CHANGE_ICON  = new UserRequest.Option(R.drawable.ic_action_picture, R.string.display_dlg_edit_widget_option_icon);
    
    private static final UserRequest.Option OPTION_CHANGE_TITLE = new UserRequest.Option(R.drawable.ic_action_edit, R.string.display_dlg_edit_widget_option_title);
    
    /**
     * Icons already drawn for the picker dialogs, keyed by icon value; it lives as long as the
     * fragment, so reopening a picker reuses them, and a failed conversion is never stored.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Bitmap> mIconCache = new HashMap<Integer, Bitmap>();
    
    /**
     * Device background image decoded in onCreateView; render composites each page rendering onto
     * it.
     */
    private Bitmap mBackground; 
    
    /**
     * Where the device screen sits inside the background, chosen together with the background;
     * every conversion between bitmap and device-screen coordinates uses it.
     */
    private RflktBitmap.ScreenPosWrtBackground mScreenPosWrtBackground;
    
    /**
     * Size of the last composited bitmap, set by render; the touch conversions divide by these
     * values, so render has to have run before any touch arrives.
     */
    private int bitmapWidth;
    
    private int bitmapHeight;
    
    private ImageView imageView;
    
    /**
     * Outline laid over the pressed group between press and release; its layout params are cast to
     * RelativeLayout.LayoutParams, so it must sit inside a RelativeLayout.
     */
    private View highlight;

    /**
     * Reads the page from the host on each call instead of keeping it; the host must be a
     * DisplayPageEditActivity or the cast throws.
     */
    public DisplayPage getDisplayPage() {
        DisplayPageEditActivity displayPageEditActivity = (DisplayPageEditActivity) getActivity();
        return displayPageEditActivity.getDisplayPage();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.display_page_editor_fragment, null);
        
        // Each configuration type pairs a background resource with its matching screen position; a
        // type with no case here fails with an AssertionError.
        final DisplayCfgType displayCfgType = getDisplayCfgType();
        int resId = 0;
        
        switch (displayCfgType) {
        case ECHO:
            resId = R.raw.echo_background;
            mScreenPosWrtBackground = RflktBitmap.ECHO_BACKROUND_SCREEN_POS;
            break;
        case RFLKT:
            resId = R.raw.rflkt_background;
            mScreenPosWrtBackground = RflktBitmap.RFLKT_BACKROUND_SCREEN_POS;
            break;
        case TIMEX:
            resId = R.raw.timex_background;
            mScreenPosWrtBackground = RflktBitmap.TIMEX_BACKROUND_SCREEN_POS;
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + displayCfgType);
        }
        
        // Decoded before render is called below, because render composites onto this bitmap.
        mBackground = BitmapFactory.decodeStream(getActivity().getResources().openRawResource(resId));
        
        imageView = (ImageView) view.findViewById(R.id.dpef_image);
        imageView.setOnTouchListener(onTouchListener);
        
        highlight = view.findViewById(R.id.dpef_highlight);
        highlight.setVisibility(View.GONE);
        
        // Runs only after imageView is found, since render sets the view's bitmap and records the
        // size that the touch listener scales by.
        render();
        
        return view;
    }
    
    /**
     * Draws the page for the current configuration type, composites it onto the background at the
     * screen position, stores the result's size for coordinate scaling and shows it; every edit
     * calls it again so the view follows the page.
     */
    private void render() {
        final DisplayPage displayPage = getDisplayPage();
        final DisplayCfgType displayConfigurationType = getDisplayCfgType();
        final Bitmap rendererBitmap = DisplayPageRenderer.render(getActivity(), displayPage, displayConfigurationType);
        
        final Bitmap renderedOnBackgroundBitmap = RflktBitmap.create(rendererBitmap, mBackground, mScreenPosWrtBackground);
        
        bitmapWidth = renderedOnBackgroundBitmap.getWidth();
        bitmapHeight = renderedOnBackgroundBitmap.getHeight();
        
        imageView.setImageBitmap(renderedOnBackgroundBitmap);
    }
    
    private DisplayCfgType getDisplayCfgType() {
        DisplayPageEditActivity displayPageEditActivity = (DisplayPageEditActivity) getActivity();
        return displayPageEditActivity.getDisplayConfigurationType();
    }
    
    /**
     * Serialises the current page to JSON under EDITED_PAGE_JSON_KEY with RESULT_OK; the activity
     * is not finished here, so each later edit replaces the result, and the last one set before
     * the activity finishes is what the caller receives.
     */
    private void save() {
        final Activity ac = getActivity();
        
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("EDITED_PAGE_JSON_KEY", getDisplayPage().toJson().toString());
        ac.setResult(Activity.RESULT_OK, returnIntent);
    }
    
    /**
     * ACTION_DOWN picks and highlights a group, ACTION_UP opens the edit dialogs for it, and
     * clickedGroup carries that choice between the two events and into the dialog callbacks.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        
        DisplayElementGroup clickedGroup;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for ACTION_DOWN is what makes Android deliver the rest of the
            // gesture, including ACTION_UP, to this listener.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Example: a 540-pixel-wide view showing a 1080-pixel-wide bitmap maps a touch at
                // x 270 to bitmap x 540; RflktBitmap then moves that point into device-screen
                // coordinates, or gives null when it lies outside the device screen.
                final Point bp = screenPointToBitmapPoint(event.getX(), event.getY());
                final Point sp = RflktBitmap.bitmapPointToScreenPoint(bp, mScreenPosWrtBackground);
                // Cleared so that a press on no group, or off the screen, does not reopen the
                // previously chosen one.
                clickedGroup = null;
             
                if (sp != null) {
                    L.i("onTouch", event.getX(), event.getY(), ">>", bp.x, bp.y, ">>", sp.x, sp.y);
                    
                    // There is no break, so when frames overlap the last matching group in the
                    // page's list wins; groups with no frame or a zero height can never be picked.
                    for (DisplayElementGroup group : getDisplayPage().getGroups()) {
                        final DisplayFrame displayFrame = group.getDisplayFrame();
                        if (displayFrame != null && displayFrame.getHeight() > 0 && displayFrame.contains(sp.x, sp.y)) {
                            clickedGroup = group;
                        }
                    }
                    
                    if (clickedGroup != null) {
                        L.i("onTouch CLICK", clickedGroup);
                        
                        final DisplayFrame displayFrame = clickedGroup.getDisplayFrame();
                        
                        // The frame is in device-screen coordinates; its corners go to bitmap
                        // coordinates and then to view coordinates so the outline matches the
                        // scaled image.
                        final Point topLeftBp = RflktBitmap.screenPointToBitmapPoint(displayFrame.getX(), displayFrame.getY(), mScreenPosWrtBackground);
                        final Point bottomRightBp = RflktBitmap.screenPointToBitmapPoint(displayFrame.getX()+displayFrame.getWidth(), displayFrame.getY()+displayFrame.getHeight(), mScreenPosWrtBackground);
                        
                        final Point topLeftSp = bitmapPointToScreenPoint(topLeftBp);
                        final Point bottomRightSp = bitmapPointToScreenPoint(bottomRightBp);
                        
                        final RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) highlight.getLayoutParams();
                        
                        layoutParams.leftMargin = topLeftSp.x;
                        layoutParams.topMargin = topLeftSp.y;
                        // The size is the difference between the two converted corners, each
                        // truncated to whole pixels, so the outline can be off by a pixel.
                        layoutParams.width = bottomRightSp.x - topLeftSp.x;
                        layoutParams.height = bottomRightSp.y - topLeftSp.y;
                        highlight.setLayoutParams(layoutParams);
                        
                        highlight.setVisibility(View.VISIBLE);
                    }
                } else {
                    L.i("onTouch", event.getX(), event.getY(), ">>", bp.x, bp.y, "not on screen");
                }
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && clickedGroup != null) {
                
                highlight.setVisibility(View.GONE);
                
                // A group that is not editable gets an explanatory message and no options.
                if (!clickedGroup.isEditable()) {
                    UserRequest.showMessage(getActivity(), 0, R.string.display_dlg_element_no_edit_title, R.string.display_dlg_element_no_edit_desc);
                    return true;
                }
                
                // Elements are looked up by fixed names: value feeds the data option, units the
                // title option and icon the icon option, and each option is offered only when its
                // element exists.
                final DisplayElementString valueElement = (DisplayElementString) clickedGroup.getElement("value");
                final DisplayElementString titleElement = (DisplayElementString) clickedGroup.getElement("units");
                final DisplayElementBitmap iconElement = (DisplayElementBitmap) clickedGroup.getElement("icon");
                
                final List<UserRequest.Option> options = new ArrayList<UserRequest.Option>();
                
                if (valueElement != null) {  options.add(OPTION_CHANGE_DATA); }
                if (iconElement != null) {  options.add(OPTION_CHANGE_ICON); }
                if (titleElement != null) {  options.add(OPTION_CHANGE_TITLE); }
                
                Context context = highlight.getContext();
                // When the group's key maps to a data type, that type's label is added to the
                // dialog title on a second line.
                String typeStr = DisplayValueResourceMapper.toString(context, DisplayDataType.fromString(clickedGroup.getKey()));
                String title = context.getString(R.string.display_dlg_edit_widget_title);
                if (typeStr != null) {
                    title += "\n" + typeStr;
                }
                
                UserRequest.requestOptions(getActivity(), 0, title, options, new UserRequest.OptionListener() {
                    
                    @Override
                    public void onOptionSelected(int which) {
                        final UserRequest.Option sel = options.get(which);
                        
                        if (sel.equals(OPTION_CHANGE_DATA)) {
                            // The data type picker lists every DisplayDataType except TEMPLATE,
                            // each shown with its default icon taken from the cache.
                            final List<UserRequest.Option> types = new ArrayList<UserRequest.Option>();
                            
                            for (DisplayDataType type : DisplayDataType.values()) {
                                if (type != DisplayDataType.TEMPLATE) {
                                    final int rId = type.getDefaultIcon();
                                    final Bitmap iconBitmap = getIconBitmap(rId);
                                    final String typeStr = DisplayValueResourceMapper.toString(getActivity(), type);
                                    
                                    final UserRequest.Option option = new UserRequest.Option(iconBitmap, typeStr, type);
                                    types.add(option);
                                }
                            }
                            
                            UserRequest.requestOptions(getActivity(), sel.getIcon(), sel.getText(getActivity()), types, new UserRequest.OptionListener() {

                                @Override
                                public void onOptionSelected(int which) {
                                    final UserRequest.Option option = types.get(which);
                                    final DisplayDataType type = (DisplayDataType) option.getTag();
                                    
                                    // Plain text needs the user's input before the key and value
                                    // change; the input is upper-cased in the US locale and
                                    // trimmed first.
                                    if (type == DisplayDataType.PLAIN_TEXT) {
                                        UserRequest.requestText(getActivity(), sel.getIcon(), sel.getText(getActivity()), "Enter plain text", "", "Enter plain text", new UserRequest.TextListener() {
                                            
                                            @Override
                                            public void onText(@NonNull String text) {
                                                text = text.toUpperCase(Locale.US).trim();
                                                clickedGroup.setKey(DisplayDataType.PLAIN_TEXT.toString());
                                                valueElement.setValue(text);
                                                render();
                                                save();
                                            }
                                        });
                                    } else {
                                        // Any other type stores its name as the group key and
                                        // resets whichever of value, title and icon exist to the
                                        // type's sample value, its label for this configuration
                                        // type and its default icon.
                                        clickedGroup.setKey(type.toString());
                                        
                                        if (valueElement != null) {
                                            valueElement.setValue(type.getSampleValue());
                                        }
                                        
                                        if (titleElement != null) {
                                            final String typeStr = DisplayValueResourceMapper.toString(getActivity(), type, getDisplayCfgType());
                                            titleElement.setValue(typeStr);
                                        }
                                        
                                        if (iconElement != null) {
                                            final String icon = type.getDefaultIconString();
                                            iconElement.setValue(icon);
                                        }
                                    }
                                    
                                    // This runs for both branches: after the plain-text request is
                                    // issued, and after the direct update.
                                    render();
                                    save();
                                }
                            });
                        } else if (sel.equals(OPTION_CHANGE_ICON)) {
                            // Icons whose bitmap cannot be built are left out, so the position
                            // passed to the listener indexes only the icons that are shown.
                            final List<UserRequest.Option> iconOptions = new ArrayList<UserRequest.Option>();
                            
                            for (int value : DisplayIcon.values) {
                                final Bitmap iconBitmap = getIconBitmap(value);
                                if (iconBitmap != null) {
                                    final String title = DisplayValueResourceMapper.toString(getActivity(), value);
                                    final UserRequest.Option option = new UserRequest.Option(iconBitmap, title, value);
                                    iconOptions.add(option);
                                }
                            }
                            
                            UserRequest.requestOptions(getActivity(), sel.getIcon(), sel.getText(getActivity()), iconOptions, new UserRequest.OptionListener() {

                                @Override
                                public void onOptionSelected(int which) {
                                    final UserRequest.Option option = iconOptions.get(which);
                                    // The tag holds the icon value set when the option was built;
                                    // it is encoded into the string form that the icon element
                                    // stores.
                                    final int value = (Integer) option.getTag();
                                    
                                    final String iconString = DisplayIcon.encode(value);
                                    iconElement.setValue(iconString);
                                    render();
                                    save();
                                }
                            });
                        } else if (sel.equals(OPTION_CHANGE_TITLE)) {
                            // The dialog is prefilled with the current title, and the entry is
                            // upper-cased and trimmed before it replaces that title.
                            UserRequest.requestText(getActivity(), sel.getIcon(), sel.getText(getActivity()), "Change title", titleElement.getValue(), "Enter title", new UserRequest.TextListener() {
                                
                                @Override
                                public void onText(@NonNull String text) {
                                    text = text.toUpperCase(Locale.US).trim();
                                    titleElement.setValue(text);
                                    render();
                                    save();
                                }
                            });
                        }
                    }
                });
                
                return true;
            } else {
                // Other events, such as moves, are left to the view.
                return false;
            }
        }
        
        // Looks the icon up in the cache and builds a 48 by 48 bitmap on a miss; a null result is
        // logged and returned without being cached, so the next call tries again.
        private Bitmap getIconBitmap(int iconValue) {
            Bitmap bitmap = mIconCache.get(iconValue);
            
            if (bitmap == null) {
                bitmap = DisplayIcon.toBitmap(iconValue, 48, 48);
                if (bitmap != null) {
                    mIconCache.put(iconValue, bitmap);
                } else {
                    L.e("getIconBitmap failed to create bitmap for", iconValue);
                }
            }
            
            return bitmap;
        }
        
        // Scales a bitmap point to view coordinates by the ratio of the view size to the last
        // rendered bitmap size; for example, bitmap x 540 of 1080 in a 540-wide view gives view x
        // 270, truncated toward zero.
        private Point bitmapPointToScreenPoint(Point bp) {
            float x = bp.x;
            float y = bp.y;
            
            float fX = x / bitmapWidth;
            float fY = y / bitmapHeight;
            
            Point sp = new Point();
            sp.x = (int) (imageView.getWidth() * fX);
            sp.y = (int) (imageView.getHeight() * fY);
            
            return sp;
        }
        
        // Does the reverse of bitmapPointToScreenPoint: it divides the touch position by the view
        // size and multiplies by the bitmap size, truncating to whole pixels.
        private Point screenPointToBitmapPoint(float x, float y) {
            
            float w = imageView.getWidth();
            float h = imageView.getHeight();
            
            float fX = x / w;
            float fY = y / h;
            
            Point bp = new Point();
            bp.x = (int) (bitmapWidth * fX);
            bp.y = (int) (bitmapHeight * fY);
            
            return bp;
        }
    };
}
