/*
 * Shows a dialog for editing an image's title, description and keywords, either from values read
 * out of the file's XMP or from values passed in. Keywords are typed into a column of single-line
 * fields that suggest recently used keywords. Whenever every field holds text, a new empty field
 * is added, so one blank slot is always ready for the next keyword. On save, the trimmed,
 * non-empty entries are recorded in the keyword database and passed to the onKeywordChanged
 * callback, together with the trimmed title and description.
 */
package com.elrelia.component.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;

public class KeywordView {
	
	/**
	 * Reads the keywords, title and description through XMPInterface and opens the dialog with
	 * them; edits reach the caller only through the callback.
	 */
	public static void showKeywords(final Context c, ExtendedFile readFrom, onKeywordChanged changed) {
		final XMPInterface xmp = new XMPInterface(c, readFrom, true);
		ArrayList<String> keywords = xmp.getKeywords();
		String title = xmp.getTitle();
		String description = xmp.getDescription();
		showKeywords(c, title, description, keywords, changed);
	}
	
	/**
	 * Receives the saved values. The keyword list is a new list that may be empty but is not null,
	 * and a keyword typed into several fields appears several times.
	 */
	public static abstract class onKeywordChanged {
		public abstract void keywordChanged(String title, String description, ArrayList<String> keywords);
	}
	
	/**
	 * Appends one auto-complete field to both the layout and texts; the order of texts is the
	 * order in which keywords are saved. Suggestions are fetched from the database again for each
	 * new field.
	 */
	private static EditText addKeywordText(final Context c, final LinearLayout layout, final ArrayList<EditText> texts, String text) {
		
		// get recent keywords
		Database db = new Database(c);
		String[] suggestions = db.getRecentKeywords();
		
		AutoCompleteTextView et = new AutoCompleteTextView(c);
		if (suggestions != null) {
			ArrayAdapter<String> keyAdapter = new ArrayAdapter<String>(c, android.R.layout.simple_dropdown_item_1line, suggestions);
			et.setAdapter(keyAdapter);
		}
		
		texts.add(et);
		et.setSingleLine();
		et.setText(text);
		// The listener is added after setText, so the initial text does not trigger it. Filling
		// the last blank field adds a new blank one, and because that field is empty, no further
		// field is added until it is filled too.
		et.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void afterTextChanged(Editable s) {
				boolean allFilled = true;
				for (EditText text : texts) {
					if (text.getEditableText().toString().equals("")) {
						allFilled = false;
						break;
					}
				}
					
				if (allFilled) {
					addKeywordText(c, layout, texts, "");
				}
			}
		});
		layout.addView(et);
		return et;
	}
	
	public static void showKeywords(final Context context, String title, String description, ArrayList<String> keywords, final onKeywordChanged changed) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		
		View view = LayoutInflater.from(context).inflate(R.layout.xmp_keywords, null);
		b.setView(view);
		b.setTitle(R.string.xmpKeywords);
		b.setCancelable(true);
		
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpKeywordsLayout);

		final EditText textTitle = (EditText) layout.findViewById(R.id.xmpTitle);
		final EditText textDescription = (EditText) layout.findViewById(R.id.xmpDescription);
		textTitle.setText(title);
		textDescription.setText(description);

		// if keywords are available in the stored XMP file
		// add all of them to the view
		int l = 0;
		if (keywords != null) {
			l = keywords.size();
		}
		
		Log.d("keywords", keywords == null ? "null" : "exists: " + keywords.size());
		final ArrayList<EditText> texts = new ArrayList<EditText>();
		// add from stored l keywords and one extra which is editable
		// if keyword list is empty, add it anyways
		for (int i = 0; i <= l; i++) {
			if (i != l) {
				addKeywordText(context, layout, texts, keywords.get(i));
				Log.d("keyword", keywords.get(i));
			}
			else {
				addKeywordText(context, layout, texts, "");
			}
		}
		
		b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				final Database db = new Database(context);
				// Blank fields, including the trailing empty slot, are left out here; each kept
				// keyword is also recorded as recent.
				ArrayList<String> keywords = new ArrayList<String>();
				for (EditText et : texts) {
					String text = et.getEditableText().toString().trim();
					if (!text.equals("")) {
						keywords.add(text);
						db.addKeyword(text);
					}
				}
				String title = textTitle.getEditableText().toString().trim();
				String description = textDescription.getEditableText().toString().trim();
				
				changed.keywordChanged(title, description, keywords);
			}
		});
		b.show();
		
	}
}
