/*
 * Shows a popup window whose content is a vertical list of icon drawables, built once in the
 * constructor; callers attach a listener that the list's IconAdapter calls with the tapped
 * position.
 */
package app.qrcreate.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import qr.create.R;

public class ActionPopup extends PopupWindow {
    private Context context;
    private RecyclerView recyclerView;
    private IconAdapter adapter;

    private int[] icons;

    /**
     * Without an icon array the popup lists the two format drawables, so positions 0 and 1 stand
     * for those formats.
     */
    public ActionPopup(Context context) {
        this(context, new int[]{
                R.drawable.ic_format_primary,
                R.drawable.ic_format_secondary
        });
    }

    public ActionPopup(Context context, int[] icons) {
        super(context);
        this.context = context;
        this.icons = icons;
        setupView();
    }

    /**
     * Runs from the constructor, so the adapter exists before setOnItemClickListener can reach it.
     */
    private void setupView() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_actions, null);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new IconAdapter(icons);
        recyclerView.setAdapter(adapter);
        setContentView(view);
    }

    public void setOnItemClickListener(IconAdapter.OnItemClickListener listener) {
        adapter.setClickListener(listener);
    }
}
