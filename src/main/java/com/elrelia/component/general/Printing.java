/*
 * Offers a fit-or-fill choice dialog, then sends each file as its own bitmap print job through
 * PrintHelper, decoding it with the printing source.
 */
package com.elrelia.component.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.print.PrintHelper;
import android.widget.Toast;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.persistence.BitmapGroup;
import com.jalmefen.photomate2.R;

public class Printing {
	private final Context context;
	public Printing(Context context) {
		this.context = context;
	}
	
	public void print(final ExtendedFile[] files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.print);
		String[] items = new String[] { context.getString(R.string.printFit), context.getString(R.string.printFill)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        PrintHelper photoPrinter = new PrintHelper(context);
				// Item 0 selects fit; any other index, which here can only be 1, selects fill.
				if(which == 0)
		        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
				else
			        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
				for(ExtendedFile file : files) {
					BitmapGroup bg = Decoder.decodeAndRotateImageWithRaw(context, file, Decoder.SOURCE_PRINTING);
					// A file that fails to decode is reported by a toast, with %1 replaced by its
					// name, and is skipped so the rest still print.
					if(bg == null || !bg.isValid()) {
						Toast.makeText(context, context.getString(R.string.printErrorInvalidImage).replace("%1", file.getName()), Toast.LENGTH_LONG).show();
						continue;
					}
			        photoPrinter.printBitmap(file.getName(), bg.getBitmap());
				}
		    }
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Single-file form of the same dialog.
	 */
	public void print(final ExtendedFile file) {
		print(new ExtendedFile[] {file});
	}
}
