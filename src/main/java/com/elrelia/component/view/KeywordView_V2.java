/*
 * Shows a dialog for editing an image's title, description and keyword selection, where keywords
 * are picked from a checklist of every keyword stored in the database. The KeywordAdapter holds
 * both the full stored list and the current selection. Its rows let the user tick, untick, delete
 * or add keywords, and each change reloads and re-sorts the list so selected keywords stay on top.
 * On save, the selection is recorded in the database and handed, with the trimmed title and
 * description, to the onKeywordChanged callback.
 */
package com.elrelia.component.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class KeywordView_V2 {
	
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
	
	/**
	 * Reads the keywords, title and description through XMPInterface and opens the list dialog
	 * with them.
	 */
	public static void showKeywords(final Context context, ExtendedFile readFrom, onKeywordChanged changed) {
		final XMPInterface xmp = new XMPInterface(context, readFrom, true);
		ArrayList<String> keywords = xmp.getKeywords();
		String title = xmp.getTitle();
		String description = xmp.getDescription();
		showKeywords(context, title, description, keywords, changed);
	}
	
	/**
	 * The passed keywords are copied into the adapter, so checking and unchecking rows does not
	 * change the caller's list. The inflated layout is used only for its title and description
	 * fields.
	 */
	public static void showKeywords(final Context context, String title, String description, final java.util.List<String> keywords, final onKeywordChanged changed) {
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final KeywordAdapter adapter = new KeywordAdapter(context, 0);
		adapter.setCurrentKeywords(keywords);

		View view = LayoutInflater.from(context).inflate(R.layout.xmp_keywords, null);
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpKeywordsLayout);
	
		// A null listener means tapping a row does nothing by itself; all actions come from the
		// controls inside each row.
		b.setAdapter(adapter, null);
		b.setView(view);
		b.setTitle(R.string.xmpKeywords);
		b.setCancelable(true);
		
		final EditText textTitle = (EditText) layout.findViewById(R.id.xmpTitle);
		final EditText textDescription = (EditText) layout.findViewById(R.id.xmpDescription);
		textTitle.setText(title);
		textDescription.setText(description);
		
		Log.d("keywords", keywords == null ? "null" : "exists: " + keywords.size());

		b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				final Database db = new Database(context);
				// This is the adapter's own live list, passed to the callback as it is. Exact
				// duplicates were removed when the list was first filled and are blocked by
				// addKeyword.
				List<String> keywords = adapter.getCurrentKeywords();
				for (String k : keywords) {
					db.addKeyword(k);
				}
				String title = textTitle.getEditableText().toString().trim();
				String description = textDescription.getEditableText().toString().trim();
				
				changed.keywordChanged(title, description, keywords);
			}
		});
		b.show();
		
	}
	
	/**
	 * Backs the dialog's list: position 0 is the row for entering a new keyword, and position n
	 * shows allKeywords[n-1]. allKeywords is every keyword in the database, reloaded by updateData
	 * after each change; currentKeywords is the selection. setCurrentKeywords must be called
	 * before any row is drawn, because currentKeywords is null until then.
	 */
	private static class KeywordAdapter extends ArrayAdapter<String> {

		private String[] allKeywords;
		private List<String> currentKeywords;
		private Database db;

		public KeywordAdapter(Context context, int resource) {
			super(context, resource);
			db = new Database(context);
		}
		
		@Override
		public int getCount() {
			// One more than the number of stored keywords, to make room for the entry row; with no
			// stored keywords the list still has that single row.
			return allKeywords == null ? 1 : allKeywords.length + 1;
		}
		
		@Override
		public boolean isEmpty() {
			// Always reports non-empty, because the base array is never filled, so only the
			// overridden getCount gives the real size.
			return false;
		}
		
		/**
		 * Removes exact duplicates and keeps first-seen order, so [sky, Sky, sky] becomes [sky,
		 * Sky]. Each selected keyword is also stored in the database so that it appears in
		 * allKeywords and gets a checkbox row.
		 */
		public void setCurrentKeywords(List<String> cKeywords) {
			currentKeywords = new ArrayList<String>();
			if (cKeywords != null) {
				for (String k : cKeywords) {
					if (!currentKeywords.contains(k))
					currentKeywords.add(k);
				}
			}
			
			for (String k : currentKeywords) {
				db.addKeyword(k);
			}
			
			updateData();
		}
		
		private void updateData() {
			Database db = new Database(getContext());
			allKeywords = db.getKeywords();
			if (allKeywords != null) {
				// Selected keywords sort first, then all keywords sort case-insensitively. For
				// example, with Tree selected, [apple, Tree, bird] becomes [Tree, apple, bird].
				Arrays.sort(allKeywords, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						// compare current hit keywords
						boolean lc = currentKeywords.contains(lhs);
						boolean rc = currentKeywords.contains(rhs);
						if (lc != rc) {
							return lc ? -1 : 1;
						}
						
						// sort them
						return lhs.toLowerCase().compareTo(rhs.toLowerCase());
					}
				});
			}
		}

		/**
		 * Removes only the first exact match and returns whether one was found.
		 */
		private boolean removeKeyword(String keyword) {
			for (int i = 0; i < currentKeywords.size(); i++) {
				if (currentKeywords.get(i).equals(keyword)) {
					currentKeywords.remove(i);
					return true;
				}
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.keyword_row, null);
			}
			
			final CheckBox checked = (CheckBox) convertView.findViewById(R.id.keywordChecked);
			final View delete = convertView.findViewById(R.id.keywordDelete);
			final View add = convertView.findViewById(R.id.keywordAdd);
			final TextView text = (TextView) convertView.findViewById(R.id.keywordName);
			final EditText newKeyword = (EditText) convertView.findViewById(R.id.keywordNew);
			
			// first position is the TextView to add a new keyword
			if (position == 0) {
				add.setVisibility(View.VISIBLE);
				checked.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
				newKeyword.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
				add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addKeyword(newKeyword);
					}
				});

				// add it on the keyboard's "next" action
				newKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the keyboard's Next action adds a keyword; returning true marks the
						// action as handled, and addKeyword puts focus back on the field.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							addKeyword(newKeyword);
							handled = true;
						}
						return handled;
					}
				});
			}
			else {
				final String keyword = allKeywords[position-1];
				newKeyword.setVisibility(View.GONE);
				add.setVisibility(View.GONE);
				checked.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);

				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the keyword from both the selection and the database, then
						// reloads the list so its row disappears.
						removeKeyword(keyword);
						db.deleteKeyword(keyword);
						updateData();
						notifyDataSetChanged();
					}
				});

				// The old listener is cleared first because a recycled view still holds the
				// listener for its previous keyword, and setChecked would otherwise fire it and
				// change that keyword's selection.
				checked.setOnCheckedChangeListener(null);
				checked.setChecked(currentKeywords.contains(keyword));
				checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							currentKeywords.add(keyword);
						} else {
							removeKeyword(keyword);
						}
						// Re-sorting moves the toggled keyword between the selected and unselected
						// groups.
						updateData();
						notifyDataSetChanged();
					}
				});
				
				text.setText(keyword);
			}
			return convertView;
		}

		
		/**
		 * Empty text or text already selected only clears the field. New text is selected, stored and re-sorted
		 * into the list. The text is taken untrimmed.
		 */
		protected void addKeyword(EditText newKeyword) {
			String text = newKeyword.getEditableText().toString();
			// Duplicates are checked only against the current selection, so a text that is stored
			// but not selected is selected and stored again.
			if (text.equals("") || currentKeywords.contains(text)) {
				newKeyword.getEditableText().clear();
				newKeyword.requestFocus();
			}
			else {
				currentKeywords.add(text);
				db.addKeyword(text);
				updateData();
				notifyDataSetChanged();
				newKeyword.getEditableText().clear();
				newKeyword.requestFocus();
			}
			
		}

		public List<String> getCurrentKeywords() {
			return currentKeywords;
		}
		
	}
	
	public static abstract class onKeywordChanged {
		public abstract void keywordChanged(String title, String description, java.util.List<String> keywords);
	}
}
