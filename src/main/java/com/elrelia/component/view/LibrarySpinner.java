/*
 * A multi-select filter control. The spinner shows one line of text, and a click opens an
 * AlertDialog with a checkbox per entry in place of the usual drop-down. Each entry is a value and
 * count pair. setEntries takes the first pair as the text for nothing selected and the rest as
 * choices, marking those whose value is in selectedIn. Dialog changes go into the copy
 * selectedTemp, and only OK moves them to selected, refreshes the line and hands the chosen values
 * to the listener. setEntries must run before the first click, since selected and entries are
 * created there.
 */
package com.elrelia.component.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elrelia.component.general.ExtendedFile;
import com.jalmefen.photomate2.R;

import java.util.Arrays;

public class LibrarySpinner extends Spinner {
    private String[][] entries;
    private boolean[] selected;
    private String addBefore;
    private int label;
    private String allString;
    private FilterSpinnerListener listener;

    private AlertDialog dialog;

    private String[] formatFilters(String[][] s) {
        String[] temp;

        if (s == null) {
            temp = new String[]{getContext().getString(R.string.libraryFilterNone)};
        } else {
            temp = new String[s.length];
            for (int i = 0; i < s.length; i++) {
                temp[i] = formatString(s[i], false, true);
            }
        }
        return temp;
    }

    /**
     * Builds the display text for one pair. A null or empty value becomes the unknown string, or
     * the none string when none is set. Otherwise addBefore is prefixed when count is set. E.g.
     * {"Canon", "12"} with addBefore "Camera" and count gives "Camera Canon (12)".
     */
    private String formatString(String[] s, boolean none, boolean count) {
        String temp = s[0];

        if (s[0] == null || s[0].isEmpty()) {
            temp = getContext().getString(R.string.libraryFilterUnknown);
            if (none) {
                temp = getContext().getString(R.string.libraryFilterNone);
            }
        } else if (addBefore != null && !addBefore.equals("") && count) {
            temp = addBefore + " " + temp;
        }

        // An aperture value "0" and any folder value replace the text built above, dropping the
        // addBefore prefix. The count is still appended after.
        if (s[0] != null && s[0].equals("0") && label == R.string.libraryFilterApertures) {
            temp = getContext().getString(R.string.libraryFilterUnknown);

        }
        if (!none) {
            if (s[0] != null) {
                if (label == R.string.libraryFilterFolder) {
                    temp = new ExtendedFile(s[0], getContext()).shortFolder();
                }
            }
        }
        if (count) {
            temp += " (" + s[1] + ")";
        }

        return temp;
    }

    public LibrarySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(String[][] e, String[] selectedIn, String addBefore) {
        // the first entry describes the "all" position
        allString = formatString(e[0], true, false);
        // The inner arrays sized here are replaced by references to the caller's rows in the loop
        // below.
        entries = new String[e.length - 1][e[0].length];

        for (int i = 0; i < entries.length; i++) {
            entries[i] = e[i + 1];
        }
        this.addBefore = addBefore;
        selected = new boolean[entries.length];
        if (selectedIn != null) {
            for (String s : selectedIn) {
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i][0] == null) {
                        // A row with a null value is selected when selectedIn holds null, which
                        // matches the null value convertSelected returns for that row.
                        selected[i] = selected[i] || s == null;
                    } else if (entries[i][0].equals(s)) {
                        selected[i] = true;
                    }
                }
            }
        }
        showSpinnerContent();
    }

    private int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < selected.length; i++) {
            count += selected[i] ? 1 : 0;
        }
        return count;
    }

    private int getSelectedSingle() {
        int i;

        for (i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;
            }
        }
        return -1;
    }

    private void showSpinnerContent() {
        String c = "";

        if (getSelectedCount() == 0) {
            c = allString;
        } else {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    if (!c.isEmpty()) {
                        c += ", ";
                    }
                    c += formatString(entries[i], false, false);
                }
            }
        }
        // The adapter holds just the summary line, e.g. "A, B" for two selected rows, so the
        // spinner has a single position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{c});

        setAdapter(adapter);
    }

    private String[] convertSelected() {
        String[] s;

        if (getSelectedCount() == 0) {
            s = null;
        } else {
            // Values are copied in entry order, not in the order of selectedIn. Null is returned
            // when nothing is selected.
            s = new String[getSelectedCount()];
            for (int i = 0, j = 0; i < entries.length; i++) {
                if (selected[i]) {
                    s[j++] = entries[i][0];
                }
            }
        }
        return s;
    }

    private boolean[] selectedTemp;

    private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            selectedTemp[which] = isChecked;
        }
    };

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // selected takes the selectedTemp array itself. performClick makes a fresh copy each
            // time, so later dialogs do not write into it.
            selected = selectedTemp;
            if (getSelectedCount() == entries.length) {
            }
            showSpinnerContent();
            if (listener != null) {
                listener.onItemsSelected(convertSelected());
            }
        }
    };

    @Override
    public boolean performClick() {
        // The dialog edits a copy, so closing it without OK leaves selected unchanged.
        // super.performClick is not called, so the Spinner's own popup never opens.
        selectedTemp = new boolean[selected.length];
        System.arraycopy(selected, 0, selectedTemp, 0, selected.length);
        show(selectedTemp);
        return true;
    }

    private void show(final boolean[] selected) {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(label)
                .setMultiChoiceItems(formatFilters(entries), selected, mOnMultiChoiceClickListener)

                .setNeutralButton(R.string.deselectAll, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setAll(selectedTemp, false);
                        // Pressing a dialog button closes the dialog, so it is shown again with
                        // the updated checks.
                        show(selectedTemp);
                    }
                })
                .setNegativeButton(R.string.selectAll, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < entries.length; i++) {
                            setAll(selectedTemp, true);
                        }
                        show(selectedTemp);
                    }
                })
                .setPositiveButton(android.R.string.ok, mOnClickListener)
                .show();
    }

    private void setAll(boolean[] s, boolean select) {
        Arrays.fill(s, select);
    }

    public void setFilterSpinnerListener(FilterSpinnerListener listener) {
        this.listener = listener;
    }

    /**
     * A string resource id, used as the dialog title and to pick the folder and aperture
     * formatting in formatString.
     */
    public void setLabel(int label) {
        this.label = label;
    }

    public interface FilterSpinnerListener {
        void onItemsSelected(String[] selectedItems);
    }
}
