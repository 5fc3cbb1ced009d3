/*
 * Shows dialogs for loading saved XMP templates from the Database and for saving the current XMP
 * state as a template. To load, the user picks a template from a list. Its stored string is
 * applied to an XMPInterface, and an optional callback receives the result. Saving takes three
 * dialogs in a row: saveXMPDialog picks an existing template or a new entry, saveNewXMPDialog asks
 * for a name, and showSelectSaveData chooses which sections are kept before Database.setXMP stores
 * the result. Deleting a template from the load list closes the dialog and reopens it with the
 * same arguments, so the list is read again.
 */
package com.elrelia.component.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.elrelia.component.adapter.XMPTemplatesAdapter;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.DatabaseObject;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

public class XMPTemplates {

    public static void loadXMPDialog(final Context context, final BitmapGroup preview,
                                     final XMPLoadedCallback callback) {
        // Passes null as the XMP, so the full overload creates a fresh XMPInterface for the chosen
        // template.
        loadXMPDialog(context,null,preview,callback);
    }

    public static void loadXMPDialog(final Context context, final XMPInterface xmpIn, final BitmapGroup preview,
                                     final XMPLoadedCallback callback) {
        final XMPInterface xmp;
        // Without a caller instance, a new XMPInterface with no file is used. With one, the chosen
        // template is applied to the caller's own object.
        if(xmpIn==null)
            xmp=new XMPInterface( context,null,false);
        else
            xmp=xmpIn;
        final Database database = new Database(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.chooseXmpDb);
        final DatabaseObject[] info=database.getXMPList();
        String[] names= DatabaseObject.convertListToString(info,null);
        // A null or empty template list shows a toast and returns before any dialog is built, so
        // the callback is never called.
        if(info==null||info.length==0){
            Toast.makeText(context,R.string.noXmpTemplates,Toast.LENGTH_LONG).show();
            return;
        }
        // names and info are used as parallel arrays: list position i maps to info[i] in the click
        // handler below.
        XMPTemplatesAdapter adapter = new XMPTemplatesAdapter(context,R.layout.preset_row, R.id.presetName, names,info);
        adapter.setPreview(preview,xmp);
        adapter.setDatabase(database);
        final XMPInterface xmpi=xmp;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The template text is fetched by database id only when the row is clicked, not
                // when the list is built.
                String xmpStr=database.getXMP(info[which].id);
                xmpi.fromTemplateString(xmpStr);
                if(callback!=null){
                    callback.onXMPLoaded(xmpi,info[which]);
                }
                dialog.cancel();
            }
        });
        // The shown Dialog is kept so the delete handler below can close this instance before
        // opening a new one.
        final Dialog dialog=builder.show();

        // reopen the list after a template was deleted
        adapter.setOnDelete(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
                // Reopening passes xmpi rather than xmpIn, so the instance created on the first
                // call is reused. If the last template was deleted, the reopened call shows the
                // "no templates" toast instead of a list.
                loadXMPDialog(context,xmpi,preview,callback);
            }
        });

    }

    /**
     * A null xmp means a new template with an empty name field. A non-null one pre-fills its name
     * and later supplies its id so that entry is written again.
     */
    protected static void saveNewXMPDialog(final Context context, final XMPInterface xmpInterface, final DatabaseObject xmp) {
        new Database(context);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.addXmpDb);
        builder.setMessage(R.string.addXmpDbInfo);
        final EditText text=new EditText(context);
        if(xmp!=null){
            text.setText(xmp.name);
        }
        builder.setView(text);
        builder.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String txt=text.getEditableText().toString();

                        // The typed name is passed unchanged, even if empty, to the options dialog
                        // that does the actual save.
                        showSelectSaveData(context,xmpInterface,xmp,txt);

                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Each unchecked box resets that section on the instance returned by newInstance(false) before
     * saving, so only the checked sections remain in the stored template.
     */
    protected static void showSelectSaveData(final Context context, final XMPInterface xmpInterface, final DatabaseObject xmp,final String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.addXmpDb);
        builder.setMessage(R.string.addXmpSaveOptions);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.xmp_save_options, null);
        final CheckBox whitebalance=(CheckBox)v.findViewById(R.id.xmpSaveWhitebalance);
        final CheckBox curves=(CheckBox)v.findViewById(R.id.xmpSaveCurves);
        final CheckBox edits=(CheckBox)v.findViewById(R.id.xmpSaveEdits);
        final CheckBox crop=(CheckBox)v.findViewById(R.id.xmpSaveCrop);
        final CheckBox layers=(CheckBox)v.findViewById(R.id.xmpSaveLayers);

        builder.setView(v);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        XMPInterface xmpCloned=xmpInterface.newInstance(false);
                        if(!whitebalance.isChecked()){
                            xmpCloned.resetWhitebalance(false);
                        }
                        if(!edits.isChecked()){
                            xmpCloned.resetEdits();
                        }
                        if(!curves.isChecked()){
                            xmpCloned.resetCurves();
                        }
                        if(!crop.isChecked()){
                            xmpCloned.resetCrop();
                        }
                        if(!layers.isChecked()){
                            xmpCloned.resetLayers();
                        }

                        // -1 is passed when no existing template was chosen; otherwise the chosen
                        // entry's id is passed.
                        int id=-1;
                        if(xmp!=null)
                            id=xmp.id;
                        Database pictureInfos=new Database(context);
                        Log.d("xmp",xmpCloned.toXMPString());
                        pictureInfos.setXMP(id,name,xmpCloned.toXMPString(),0);
                    }
                });
        builder.show();
    }

    public static void saveXMPDialog(final Context context, final XMPInterface xmp) {
        final Database pictureInfos=new Database(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.chooseXmpDb);
        final DatabaseObject[] info=pictureInfos.getXMPList();
        // convertListToString is given the "add" label, which the click handler treats as the
        // final item, after the existing template names.
        final String[] names= DatabaseObject.convertListToString(info,context.getString(R.string.addXmpDb));
        builder.setItems(names,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // the last entry is the "add new" item
                        if(which==names.length-1){
                            saveNewXMPDialog(context,xmp,null);
                        }else{
                            // Any other position indexes info directly, relying on names[i]
                            // matching info[i].
                            saveNewXMPDialog(context,xmp,info[which]);
                        }
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Called after a template has been applied; receives the updated XMP object and the
     * DatabaseObject row the user picked.
     */
    public static abstract class XMPLoadedCallback{
        public abstract void onXMPLoaded(XMPInterface xmp, DatabaseObject info);
    }
}
