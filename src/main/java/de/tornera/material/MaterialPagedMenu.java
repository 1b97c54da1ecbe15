/*
 * Shows a list of labelled actions as pages of full-width buttons, below a bar with previous and
 * next buttons and a page counter. show() builds the bar and the row container once, and it must
 * run before render(), which uses the views it creates. A layout listener turns the row
 * container's height into a capacity (rows per page). render() rebuilds the buttons for the
 * current page and clamps the page index. page and capacity are the state shared by the navigation
 * clicks, the layout listener and render().
 */
package de.tornera.material;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class MaterialPagedMenu {
    private final MaterialActivity activity;
    private final LinearLayout body;
    private final List<String> labels;
    private final List<Runnable> actions;
    private LinearLayout rows;
    private Button previous;
    private Button next;
    private TextView counter;
    private int page;
    /**
     * Starts at 1, so the first render, before any layout, shows a single row until the real
     * height is known.
     */
    private int capacity = 1;

    MaterialPagedMenu(
        MaterialActivity activity,
        LinearLayout body,
        List<String> labels,
        List<Runnable> actions
    ) {
        this.activity = activity;
        this.body = body;
        // Copies are taken, so later changes to the caller's lists do not affect the menu.
        this.labels = new ArrayList<>(labels);
        this.actions = new ArrayList<>(actions);
    }

    void show() {
        LinearLayout navigation = new LinearLayout(activity);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        previous = activity.secondaryButton("‹");
        previous.setContentDescription("Vorherige Menüseite");
        next = activity.secondaryButton("›");
        next.setContentDescription("Nächste Menüseite");
        counter = activity.smallText("1 / 1");
        counter.setGravity(Gravity.CENTER);
        navigation.addView(
            previous,
            new LinearLayout.LayoutParams(
                activity.dp(52),
                activity.dp(44)
            )
        );
        // Weight 1 with zero width lets the counter fill the space between the two fixed-size
        // buttons.
        navigation.addView(counter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(
            next,
            new LinearLayout.LayoutParams(
                activity.dp(52),
                activity.dp(44)
            )
        );
        body.addView(navigation);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the rows all the body height left below the navigation
        // bar.
        body.addView(rows, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        ));
        previous.setOnClickListener(view -> {
            // No bounds check is needed here, because render() clamps page into range.
            page--;
            render();
        });
        next.setOnClickListener(view -> {
            page++;
            render();
        });
        rows.addOnLayoutChangeListener((view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            float fontScale = activity.getResources()
                .getConfiguration()
                .fontScale;
            // The row height grows with a font scale above 1 and never drops below 60. For
            // example, a font scale of 1.3 gives round(78.0) = 78.
            int rowHeight = Math.round(
                60 * Math.max(1, fontScale)
            );
            int available = bottom - top;
            // At least one row fits on a page, even when the container is shorter than one row.
            int nextCapacity = Math.max(1, available / activity.dp(rowHeight));
            if (nextCapacity != capacity) {
                capacity = nextCapacity;
                // A new capacity jumps back to the first page, because the old page index would
                // point at different entries. The rows are added on the next pass: views added
                // while this layout runs would not be laid out.
                page = 0;
                rows.post(this::render);
            }
        });
        render();
    }

    private void render() {
        // Ceiling division. For example, 11 labels at capacity 4 give (11 + 3) / 4 = 3 pages, and
        // the last page shows entries 8 to 10.
        int pages = Math.max(1, (labels.size() + capacity - 1) / capacity);
        page = Math.max(0, Math.min(page, pages - 1));
        previous.setEnabled(page > 0);
        next.setEnabled(page + 1 < pages);
        counter.setText((page + 1) + " / " + pages);
        rows.removeAllViews();
        int from = page * capacity;
        int to = Math.min(labels.size(), from + capacity);
        // Rows share the available height, but each is capped at activity.dp(60) and then raised
        // to at least activity.dp(44). Before layout the height is 0, so the minimum applies.
        int rowHeight = Math.min(
            activity.dp(60),
            rows.getHeight() / Math.max(1, to - from)
        );
        rowHeight = Math.max(activity.dp(44), rowHeight);
        for (int index = from; index < to; index++) {
            // actions is read at the same index as labels, so it needs at least as many entries.
            Runnable action = actions.get(index);
            Button row = activity.secondaryButton(labels.get(index));
            row.setOnClickListener(view -> action.run());
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setMaxLines(1);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setContentDescription(labels.get(index));
            LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight - activity.dp(6)
                );
            parameters.bottomMargin = activity.dp(6);
            rows.addView(row, parameters);
        }
    }
}
