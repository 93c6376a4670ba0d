/*
 * Builds a full-width dialog at the bottom of the screen that shows a slot's info and price above
 * a five-column grid of patients. init creates the dialog and adapter, so it must run before
 * setPatients, show or dismiss, which all use them. setPatients puts one extra cell of type 1
 * after the patients, and the tap handler tells that cell from a patient by its type. Listener
 * hears of each selection and of the dialog closing.
 */
package com.cn.zenvalio.ntzy.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.PatientAdapter;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.models.CodeItem;
import com.cn.zenvalio.ntzy.models.PatientItem;
import com.cn.zenvalio.ntzy.models.SourceTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bottom dialog showing the chosen slot and the patients, with a trailing "+" cell that opens the
 * H5 page for adding a patient. A tap on a patient marks it and reaches Listener.onPatientSelected;
 * Listener.dismiss runs whenever the dialog closes.
 */
public class PatientPicker {

    public interface Listener {
        void onPatientSelected(PatientItem patientItem);

        void dismiss();
    }

    /**
     * Used only as the Context handed to MapNavigator when the extra cell is tapped. It is
     * separate from the activity given to init, so setContext must have run before such a tap.
     */
    private Context context;
    private Listener listener;
    private Dialog dialog;
    private PatientAdapter adapter;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init(Activity activity, CodeItem codeItem) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.patient_picker);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SourceTime sourceTime = codeItem.getSourceTime();
        ((TextView) dialog.findViewById(R.id.title)).setText(sourceTime.getInfo());
        ((TextView) dialog.findViewById(R.id.price)).setText(String.format("¥ %s", sourceTime.getPrice()));
        RecyclerView grid = dialog.findViewById(R.id.grid);
        // Five columns, the width PatientAdapter sizes its rows for.
        grid.setLayoutManager(new GridLayoutManager(activity, 5));
        adapter = new PatientAdapter(activity, null);
        adapter.setOnItemClickListener((view, position) -> {
            PatientItem item = adapter.getItem(position);
            // Any type other than 0 counts as the extra cell. The handler navigates and returns
            // early, so the current choice stays and the listener is not called.
            if (item.getType() != 0) {
                MapNavigator.navigate(context, "addpatient", new HashMap<>());
                return;
            }
            // Clears every choice but the tapped one, so at most one patient is marked. For
            // example, tapping position 2 of [A, B, C, +] leaves only C chosen.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.getItem(i).setChoose(i == position);
            }
            adapter.notifyDataSetChanged();
            listener.onPatientSelected(item);
        });
        grid.setAdapter(adapter);
        dialog.setOnDismissListener(d -> listener.dismiss());
    }

    public void setPatients(List<PatientItem> patients) {
        // Copies the given list so the extra cell never lands in the caller's list. An empty list
        // gives a grid with only that cell, and a null list throws NullPointerException.
        List<PatientItem> items = new ArrayList<>(patients);
        PatientItem add = new PatientItem();
        add.setType(1);
        items.add(add);
        adapter.setData(items);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
