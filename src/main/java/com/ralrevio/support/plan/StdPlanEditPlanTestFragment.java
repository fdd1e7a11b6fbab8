/*
 * Shows a plan editor's three fixed values (name, description, schedule) and then one row per
 * stream, with all data taken from the editor held by the host activity through Parent. Rows below
 * VALUE_COUNT are value rows: clicking one opens a text prompt, writes the answer back to the
 * editor and refreshes without reloading. Rows from VALUE_COUNT on are streams, and clicking one
 * asks the parent to open the stream editor for that index. The floating menu adds a stream or
 * deletes the plan. The mStreams snapshot sets the row count and is reloaded on resume and after a
 * stream is added.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.UserRequest;

import java.util.List;

public class StdPlanEditPlanTestFragment extends StdListFragment {

    /**
     * Number of fixed value rows ahead of the streams. getItemCount, getItemViewType and
     * populateStreamView all offset by it, and onItemPopulate has one case per value row, so
     * changing it means changing that switch too.
     */
    private static final int VALUE_COUNT = 3;

    @NonNull
    private static final Logger L = new Logger("StdPlanEditPlanTestFragment");

    @NonNull
    private ReadOnlyArray<CruxPlanStreamEditor> mStreams = new ReadOnlyArray<>();

    @NonNull
    public CruxPlanEditor getCruxPlanEditor() {
        // If the activity is not a Parent, getParent returns a fallback that builds a new
        // CruxPlanEditor on every call, so edits made through it are not kept.
        return getParent().getCruxPlanEditor();
    }

    @Override
    public void onResume() {
        L.v("onResume");
        super.onResume();
        // Reloading here makes streams added or deleted in the stream editor show up when the user
        // comes back.
        refreshView(true);
    }


    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_chevron_right_white_48dp;
    }

    @Override
    protected int getItemCount() {
        // For example, 2 streams give 3 + 2 = 5 rows.
        return mStreams.size() + VALUE_COUNT;
    }

    @Nullable
    @Override
    protected List<StdFloatingMenuButton.StdFloatingMenuOption> getStdFloatingMenuOptions() {
        final Array<StdFloatingMenuButton.StdFloatingMenuOption> o = new Array<>();
        // The tags are the Integer values switched on in onFloatingMenuOptionSelected; the menu
        // index is not used.
        o.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Add stream").setTag(0));
        o.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("Delete plan").setTag(1));
        return o;
    }

    @Override
    protected void onFloatingMenuOptionSelected(int index, @NonNull StdFloatingMenuButton.StdFloatingMenuOption option) {
        // The casts rely on every option being a StdFloatingMenuOptionSimple with an Integer tag,
        // as built above. A tag without a case does nothing.
        switch ((Integer) ((StdFloatingMenuButton.StdFloatingMenuOptionSimple) option).getTag()) {
            case 0:
                // A null result means no stream was added. On success a reload is needed, because
                // the row count comes from mStreams.
                if (getCruxPlanEditor().addStream() == null) {
                    toastShort("addStream FAILED");
                } else {
                    refreshView(true);
                }
                break;
            case 1:
                getParent().deletePlanAndFinish();
                break;
        }
    }

    @Override
    protected int getItemViewType(int position) {
        // Type 0 is a value row and type 1 is a stream row; onItemCreate passes vt == 1 as the
        // flag argument of StdListViewItem.
        return (position < VALUE_COUNT) ? 0 : 1;
    }

    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context c, @NonNull ViewGroup vg, int vt) {
        final StdListViewItem item = new StdListViewItem(c, vt == 1);

        // Null is passed where the stream editor passes its drag handle view.
        return new StdRecyclerView.StdRecyclerViewHolder(item, null);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder h, int position) {
        // Positions 0 to 2 are the value rows; position 3 and above fall to the stream case.
        switch (position) {
            case 0:
                populateNameView((StdListViewItem) h.getItemView());
                break;
            case 1:
                populateDescriptionView((StdListViewItem) h.getItemView());
                break;
            case 2:
                populateScheduledView((StdListViewItem) h.getItemView());
                break;
            default:
                populateStreamView((StdListViewItem) h.getItemView(), position);
                break;
        }
    }

    void refreshView(boolean reload) {
        // Value edits call this with false because the stream list is unchanged.
        // notifyDataSetChanged rebinds every row, so the new text appears either way.
        if (reload) mStreams = getCruxPlanEditor().getStreams();
        notifyDataSetChanged();
    }

    //
    // PRIVATE
    //

    @NonNull
    private Parent getParent() {
        // When the activity is not a Parent, the error is logged and a do-nothing Parent is
        // returned, so callers never get null.
        final Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            // A new fallback object is built on each call, and nothing it returns is shared.
            return new Parent() {
                @NonNull
                @Override
                public CruxPlanEditor getCruxPlanEditor() {
                    return new CruxPlanEditor();
                }

                @Override
                public void deletePlanAndFinish() {
                    // Nop
                }

                @Override
                public void launchStdPlanEditStreamTestFragment(int streamIndex) {
                    // Nop
                }
            };
        }
    }

    private void populateDescriptionView(@NonNull StdListViewItem slvi) {
        slvi.setModeLaunch();

        final CruxPlanEditor cruxPlanEditor = getCruxPlanEditor();
        final String description = cruxPlanEditor.getDescription();

        // A null value is shown as a placeholder, but the prompt is prefilled with the raw value
        // and not the placeholder.
        final String text = (description != null) ? description : "No description";
        slvi.setLine1(text, false);

        slvi.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem slvi) {
                // The description is read again at click time, so the prompt shows the current
                // value even if the row was bound earlier.
                UserRequest.requestText(getActivityNonNull(), 0,
                        "Description",
                        null,
                        getCruxPlanEditor().getDescription(), null, new UserRequest.TextListener() {
                            @Override
                            protected void onText(@NonNull String description) {
                                getCruxPlanEditor().setDescription(description);
                                refreshView(false);
                            }
                        });
            }
        });
    }

    private void populateNameView(@NonNull StdListViewItem slvi) {
        slvi.setModeLaunch();

        final CruxPlanEditor cruxPlanEditor = getCruxPlanEditor();
        final String name = cruxPlanEditor.getName();

        final String text = (name != null) ? name : "No name";
        slvi.setLine1(text, false);

        slvi.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem slvi) {
                UserRequest.requestText(getActivityNonNull(), 0, "Name", null, getCruxPlanEditor().getName(), null, new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String name) {
                        getCruxPlanEditor().setName(name);
                        refreshView(false);
                    }
                });
            }
        });
    }

    private void populateScheduledView(@NonNull StdListViewItem slvi) {
        slvi.setModeLaunch();

        final CruxPlanEditor cruxPlanEditor = getCruxPlanEditor();
        final String scheduled = cruxPlanEditor.getScheduled();

        final String text = (scheduled != null) ? scheduled : "Not scheduled";
        slvi.setLine1(text, false);

        slvi.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem slvi) {
                UserRequest.requestText(getActivityNonNull(), 0, "Scheduled", null, getCruxPlanEditor().getScheduled(), null, new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String scheduled) {
                        getCruxPlanEditor().setScheduled(scheduled);
                        refreshView(false);
                    }
                });
            }
        });
    }

    private void populateStreamView(@NonNull StdListViewItem slvi, int position) {
        // For example, position 4 gives stream index 1 and the label "Stream 2".
        final int streamIndex = position - VALUE_COUNT;

        slvi.setModeLaunch();

        // The stream is looked up in the editor again and can be null if the editor no longer has
        // this index; the row then shows "Error" and gets no click listener.
        final CruxPlanStreamEditor stream = getCruxPlanEditor().getStream(streamIndex);

        slvi.setLine1("Stream " + (streamIndex + 1), false);

        if (stream != null) {
            slvi.setLine2(stream.getIntervalCount() + " intervals", false);

            slvi.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
                @Override
                public void onClick(@NonNull StdListViewItem slvi) {
                    // streamIndex is captured per row, so each click opens the stream that row was
                    // bound to.
                    getParent().launchStdPlanEditStreamTestFragment(streamIndex);
                }
            });
        } else {
            L.e("onItemPopulate no stream", streamIndex);
            slvi.setLine2("Error", false);
        }
    }

    //
    // HELPERS
    //

    public static Fragment create() {
        // No arguments are set, because all state comes from the parent activity.
        return new StdPlanEditPlanTestFragment();
    }

    /**
     * The host activity implements this so the plan fragment and the stream fragment share one
     * editor instance.
     */
    public interface Parent {

        @NonNull
        CruxPlanEditor getCruxPlanEditor();

        void launchStdPlanEditStreamTestFragment(int streamIndex);

        void deletePlanAndFinish();

    }
}
