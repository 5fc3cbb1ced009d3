/*
 * Reads image metadata with the metadata-extractor library into an Exif value and writes metadata
 * back into exported files with Sanselan. On the read side, read opens a file or stream,
 * optionally cuts it to a small in-memory prefix, parses it with ImageMetadataReader, and fromMeta
 * walks every directory and tag, matching lowercased tag names to fill Exif fields; readFromFile
 * falls back to the Database library entry when that fails or yields an invalid result. On the
 * write side, the private copy rebuilds a TiffOutputSet from the parsed tags through
 * putExifIntoDirectory and addExifTag, lets a callback add fields, adds an optional thumbnail,
 * rewrites the output losslessly into a temporary file and then runs it through putXMPData. XMP
 * and EXIF rewrites go through temporary files that are renamed over the target only on success.
 */
package com.elrelia.component.exif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ExportPreference;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.dcraw.DCRawInfo;
import com.jalmefen.photomate2.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.common.RationalNumberUtilities;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Provides methods to read and overwrite EXIF Information from/to an image.
 */
@SuppressWarnings("unused")
public class ExifFactory
{
   /**
    * Byte-array tag values longer than this many bytes are left out when addExifTag copies tags.
    */
   private static final int MAX_TAG_SIZE = 2048;
   /**
    * JPEG quality handed to Bitmap.compress when writeThumbnail encodes the embedded thumbnail.
    */
   private static final int THUMB_QUALITY = 28;
   /**
    * Size argument handed to BitmapOperations.scaleBitmapCompletePixels by
    * scaleBitmapForThumbnail.
    */
   private static final int THUMB_SIZE = 70000;
   /**
    * 64 KiB; when read is given exactly this buffer size it copies only the start of the stream
    * into memory and parses that copy, which is what makes readFromFileFast cheap but blind to
    * metadata stored further in.
    */
   public static final int EXIF_SMALL_BUFFER_SIZE = 0x10000;
   /**
    * 512 KiB, used as the BufferedInputStream buffer size for a full read.
    */
   public static final int EXIF_DEFAULT_BUFFER_SIZE = 0x80000;

   /**
    * Holds no state; every method of the class is static.
    */
   public ExifFactory()
   {

   }

   /**
    * Tries the parsed file first and returns it only when isValid holds; when parsing throws or
    * the result is invalid, the Exif stored for the file by Database.getFromLibrary is returned
    * instead, or null when that lookup throws FileNotFoundException.
    */
   public static Exif readFromFile(Context ctx, ExtendedFile srcFile, final boolean dcrawForBounds)
   {
      Exif retExif = null;

      try
      {
         retExif = ExifFactory.read(ctx, srcFile, null);
         if (dcrawForBounds)
         {
            // Applied after parsing, so the size from DCRawInfo is set on top of whatever the tags
            // supplied.
            retExif.setSize(DCRawInfo.getFromFile(ctx, srcFile));
         }

         if (retExif.isValid())
         {
            return retExif;
         }
      }
      catch (Throwable chomp)
      {
      }

      // Reached only when the parsed result was invalid or something above threw, including a
      // failure inside DCRawInfo.
      try
      {
         retExif = new Database(ctx).getFromLibrary(srcFile);
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
         retExif = null;
      }

      return retExif;
   }

   /**
    * Parses only the first EXIF_SMALL_BUFFER_SIZE bytes; if that result is not valid, for example
    * because the metadata lies past the prefix, the whole file is read again through readFromFile,
    * which can still end at the database fallback.
    */
   public static Exif readFromFileFast(Context ctx, ExtendedFile srcFile)
   {
      Exif ret = ExifFactory.read(ctx, null, srcFile, null, EXIF_SMALL_BUFFER_SIZE);
      if (!ret.isValid())
      {
         // fall back to normal read if something went wrong
         ret = readFromFile(ctx, srcFile, false);
      }

      return ret;
   }

   /**
    * Walks every directory and tag once, matching the lowercased tag name, and for some tags the
    * lowercased directory name, against fixed strings. Several fields keep the first value found:
    * ISO is only set while hasISO is false and the Lens tag only fills an empty lens model. Every
    * named, readable tag is also appended to raw as a "Name: description" line, and the result is
    * flagged with isValid(true) at the end.
    */
   public static Exif fromMeta(Context ctx, Metadata meta) throws JpegProcessingException
   {
      Exif ret = new Exif();
      ret.metadata = meta;
      // F-Number is parked here instead of in f, so an Aperture tag wins regardless of which one
      // the directories list first.
      String fallBackFnumber = "";

      for (Iterator<Directory> it = meta.getDirectories().iterator(); it.hasNext();)
      {
         Directory dir = it.next();
         Iterator<Tag> tIt = dir.getTags().iterator();
         String dirName = dir.getName().toLowerCase();

         while (tIt.hasNext())
         {
            Tag tag = tIt.next();
            String tagName = tag.getTagName().toLowerCase();

            // Unnamed tags never reach raw and are skipped; the one exception can only feed setISO
            // while no ISO is known yet.
            if (tagName.startsWith("unknown"))
            {
               if (tag.getTagType() == 23 && !ret.hasISO())
               {
                  // this appears to be the ISO tag - might work
                  try
                  {
                     String desc = tag.getDescription();
                     ret.setISO(desc);
                  }
                  catch (Throwable chomp)
                  {
                  }
               }

               continue;
            }

            // Stays empty when getDescription throws, so the matches below then store empty
            // strings for that tag.
            String desc = "";

            try
            {
               desc = tag.getDescription();
               // Separator goes only between entries, giving "Make: X\nModel: Y" with no leading
               // newline.
               if (!ret.raw.equals(""))
                  ret.raw += "\n";

               ret.raw += tag.getTagName() + ": " + desc.trim();
            }
            catch (Throwable chomp)
            {
            }

            if (tagName.equals("image width"))
            {
               // Only the first word is kept, so "4000 pixels" becomes "4000"; the same holds for
               // thumbnail length and height.
               ret.width = desc.split(" ")[0];
            }
            else if (tagName.contains("thumbnail length"))
            {
               ret.setThumbnailSize(desc.split(" ")[0]);
            }
            else if (tagName.equals("image height"))
            {
               ret.height = desc.split(" ")[0];
            }
            
            if (dirName.equals("iptc") && tagName.equals("keywords"))
            {
               ret.setKeywords(desc);
            }

            // Only an exact "lens" name lands here, and only while no lens model is set;
            // getLensModel reformats the lowercased description.
            if (tagName.equals("lens"))
            {
               if (ret.getLensModel().equals(""))
               {
                  ret.setLensModel(getLensModel(desc.toLowerCase()), true);
               }
            }

            // First ISO-like tag wins; later ISO speed tags, maker-note ISO and unnamed ones are
            // ignored once hasISO is true.
            if (tagName.startsWith("iso speed") && !ret.hasISO())
               ret.setISO(desc);

            if (tagName.startsWith("flash bias"))
            {
               ret.flashExposure = desc;
            }
            else if (tagName.startsWith("lens model"))
            {
               ret.setLensModel(desc, false);
            }

            // Make, model and orientation are taken only from IFD0, so same-named tags in other
            // directories never overwrite them.
            if (dirName.equals("exif ifd0"))
            {
               if (tagName.startsWith("make"))
               {
                  ret.make = desc.trim();
               }
               else if (tagName.startsWith("model"))
               {
                  ret.model = desc.trim();
               }
               else if (tagName.startsWith("orientation"))
               {
                  ret.orientation = desc.toLowerCase();
               }
            }
            else if (dirName.equals("exif subifd"))
            {
               if (tagName.startsWith("exposure bias"))
               {
                  // normalizeFraction reduces plain "a/b" strings; descriptions it cannot parse
                  // are kept as they are.
                  ret.exposure = normalizeFraction(desc);
               }
               else if (tagName.startsWith("date/time original"))
               {
                  ret.setDate(desc);
               }
               else if (tagName.startsWith("date/time digit"))
               {
                  ret.dated = desc;
               }
               else if (tagName.startsWith("subject distance") && isLogical(desc))
               {
                  // "3.5 metres" becomes "3.5 " plus the localized metres string; other unit words
                  // are kept, and anything after the second word is dropped.
                  desc = desc.toLowerCase();
                  String[] preTrenn = desc.split(" ");
                  if (preTrenn.length == 2 && preTrenn[1].equals("metres"))
                  {
                     preTrenn[1] = ctx.getString(R.string.metres);
                  }
                  ret.distance = preTrenn[0];
                  if (preTrenn.length >= 2)
                     ret.distance += " " + preTrenn[1];
               }
               else if (tagName.startsWith("color space") && isLogical(desc))
               {
                  ret.colorSpace = desc;
               }
               else if (tagName.startsWith("focal length 35") && isLogical(desc))
               {
                  // roundString with one decimal turns "50.0 mm" into "50" and "24.5 mm" into
                  // "24.5"; an empty result (zero or no number) skips the " mm" suffix.
                  ret.focal35 = roundString(desc, 1, " ", 0);
                  if (!ret.focal35.equals(""))
                  {
                     ret.focal35 += " mm";
                  }
               }
               else if (tagName.startsWith("focal length") && isLogical(desc))
               {
                  ret.focal = roundString(desc, 1, " ", 0);

                  if (!ret.focal.equals(""))
                  {
                     ret.focal += " mm";
                  }
               }
               else if (tagName.startsWith("exposure time"))
               {
                  // Turns the first word into a display string: "0.004 sec" parses to 0.004, below
                  // 0.5, so 1/0.004 = 250 gives "1/250"; "0.3" gives 1/0.3 ≈ 3.33, formatted
                  // "1/3.3" and then "1/3,3"; "2" stays "2" and gets a trailing seconds mark.
                  String base[] = desc.split(" ");
                  float test = 0;
                  NumberFormat nformat = NumberFormat.getInstance();
                  nformat.setMaximumFractionDigits(1);
                  nformat.setMinimumFractionDigits(0);
                  nformat.setGroupingUsed(false);

                  // show short decimal exposure times as fractions
                  try
                  {
                     // "1/250" is not a float, so this throws, test stays 0 and the fraction path
                     // below handles it.
                     test = Float.valueOf(base[0]);

                     if (test > 0)
                        if (test < 0.5)
                        {
                           test = 1 / test;
                           base[0] = "1/" + nformat.format(test);
                        }
                  }
                  catch (NumberFormatException e)
                  {
                  }

                  // only values that could not be parsed as a number get normalized
                  if (test == 0)
                  {
                     // Also reached for a value that parses to exactly 0, which normalizeFraction
                     // returns unchanged.
                     base[0] = normalizeFraction(base[0]);
                  }

                  // Whole or decimal seconds get a double-quote mark; fractions such as "1/250" do
                  // not.
                  if (!base[0].contains("/") && !base[0].equals(""))
                     base[0] += "\"";

                  // Decimal point is shown as a comma, e.g. "1.3\"" becomes "1,3\"".
                  base[0] = base[0].replace(".", ",");
                  ret.exposureTime = base[0];
               }
               else if (tagName.equals("flash"))
               {
                  ret.flash = desc;
               }
               else if (tagName.startsWith("aperture"))
               {
                  // A leading "f" then a leading "/" are removed, so "f/2.8" and "F2.8" both
                  // become "2.8".
                  if (desc.toLowerCase().startsWith("f"))
                  {
                     desc = desc.substring(1);
                  }
                  if (desc.toLowerCase().startsWith("/"))
                  {
                     desc = desc.substring(1);
                  }
                  ret.f = desc.trim();
               }
               else if (tagName.startsWith("f-number"))
               {
                  if (desc.toLowerCase().startsWith("f"))
                  {
                     desc = desc.substring(1);
                  }
                  if (desc.toLowerCase().startsWith("/"))
                  {
                     desc = desc.substring(1);
                  }
                  fallBackFnumber = desc;
               }
               else if (tagName.startsWith("max aperture"))
               {
                  if (desc.toLowerCase().startsWith("f"))
                  {
                     desc = desc.substring(1);
                  }

                  if (desc.toLowerCase().startsWith("/"))
                  {
                     desc = desc.substring(1);
                  }

                  ret.fmax = desc.trim();
               }
               else if (tagName.contains("metering"))
               {
                  desc = desc.toLowerCase();

                  // 3 = matrix, 2 = average, 1 = spot
                  if (desc.contains("center weight") || desc.contains("multi"))
                  {
                     ret.metering = 3;
                  }
                  else if (desc.contains("integral") || desc.contains("average"))
                  {
                     ret.metering = 2;
                  }
                  else if (desc.contains("spot"))
                  {
                     ret.metering = 1;
                  }
               }
            }
            else if (dirName.startsWith("nikon makernote"))
            {
               if (tagName.startsWith("iso"))
               {
                  // The last space-separated word is taken, so a two-word description "X 400"
                  // gives "400".
                  String base[] = desc.split(" ");

                  if (!ret.hasISO())
                  {
                     ret.setISO(base[base.length - 1]);
                  }
               }
            }
            else if (tagName.equals("gps latitude") && isGPS(desc))
            {
               ret.setLatitude(convertGPS(desc));
            }
            else if (tagName.equals("gps longitude") && isGPS(desc))
            {
               ret.setLongitude(convertGPS(desc));
            }
            else if (tagName.equals("gps latitude ref") && desc.toLowerCase().equals("s"))
            {
               ret.setLatitudeNegative(true);
            }
            else if (tagName.equals("gps longitude ref") && desc.toLowerCase().equals("w"))
            {
               ret.setLongitudeNegative(true);
            }
         }
      }

      // Aperture takes precedence; F-Number only fills an f that is still empty.
      if (ret.f.equals(""))
         ret.f = fallBackFnumber;

      ret.isValid(true);
      return ret;
   }

   /**
    * Rebuilds a lens range like "24-70mm f/2.8-2.8" as "24-70mm f/2.8", and "50-50mm f/1.4-1.4" as
    * "50mm f/1.4": the last two characters ("mm") are cut from the first word, the first two
    * ("f/") from the second, and equal range ends collapse. Commas become dots in the rebuilt
    * text. Any input without both ranges throws an index error and the argument is returned
    * unchanged.
    */
   private static String getLensModel(String model)
   {
      try
      {
         String[] split = model.replace(",", ".").split(" ");
         String lens_range = split[0].substring(0, split[0].length() - 2);
         String equ2 = split[1].substring(2);
         String[] equ1 = lens_range.split("-");

         if (equ1[0].equals(equ1[1]))
         {
            lens_range = equ1[0];
         }
         String[] aperture_range = equ2.split("-");
         String aperture = equ2;
         if (aperture_range[0].equals(aperture_range[1]))
         {
            aperture = aperture_range[0];
         }

         model = lens_range + "mm f/" + aperture;
      }
      catch (Exception e)
      {
      }

      return model;
   }

   /**
    * Null and descriptions starting with the all-zero reading count as no position.
    */
   private static boolean isGPS(String desc)
   {
      if (desc == null)
         return false;

      return !desc.startsWith("0\"0'0");
   }

   /**
    * Converts a degrees-minutes-seconds description to decimal degrees: "48° 8' 30.5\"" gives 48 +
    * 8 × 0.016667 + 30.5 × 0.000278 = 48.141815. Negative degrees make the minutes and seconds
    * negative too, so the sum moves away from zero. Returns an empty string when there is no
    * degree sign or a part fails to parse.
    */
   private static String convertGPS(String desc)
   {
      String ret = "";

      String decoupled[] = desc.replace(",", ".").split("°");

      if (decoupled.length < 2)
      {
         return ret;
      }

      String firstPart = decoupled[0].trim();
      decoupled = decoupled[1].split("'");
      double fin = 0;
      double degrees = 0;
      int sign = 1;

      try
      {
         degrees = Double.valueOf(firstPart);
         if (degrees < 0)
            sign = -1;

         double minutes = Double.valueOf(decoupled[0].trim()) * sign;
         // 0.016667 and 0.000278 approximate 1/60 and 1/3600.
         fin += minutes * 0.016667;

         if (decoupled.length > 1)
         {
            // The final character, the seconds mark, is cut off before parsing.
            fin += Double.valueOf(decoupled[1].substring(0, decoupled[1].length() - 1).trim())
                  * sign * 0.000278;
         }

         fin += degrees;
         ret = "" + fin;
      }
      catch (NumberFormatException e)
      {
      }

      return ret;
   }

   public static Exif read(Context ctx, ExtendedFile srcFile, BitmapGroup bg)
   {
      // Full read with the default buffer and no prefix truncation.
      return read(ctx, null, srcFile, bg, EXIF_DEFAULT_BUFFER_SIZE);
   }

   /**
    * Size comes from the file length when srcFile is given, otherwise from inS.available(). Any
    * throwable is logged and the blank Exif created first is returned, still carrying size and
    * passed through checkSize so bg can fill width and height. The stream is closed here only when
    * srcFile is non-null; a caller-supplied stream without a file stays open for the caller.
    */
   public static Exif read(Context ctx, InputStream inS, ExtendedFile srcFile, BitmapGroup bg,
         int bufferSize)
   {
      Exif ret = new Exif();
      long size = 0;

      try
      {

         if (srcFile != null)
            size = srcFile.length();
         else if (size == 0)
            size = inS.available();

         // With a file and no stream, the stream is opened here and therefore owned and closed by
         // this method.
         if (inS == null)
            inS = srcFile.getInputStream();

         InputStream inF;

         // Only this exact size switches to prefix mode: one read fills at most bufferSize bytes
         // and parsing runs on that in-memory copy.
         if (bufferSize == EXIF_SMALL_BUFFER_SIZE)
         {
            byte buffer[] = new byte[bufferSize];
            inS.read(buffer);
            inF = new ByteArrayInputStream(buffer);
         }
         else
         {
            inF = inS;
         }

         Metadata meta = null;
         // Both branches parse identically; the file branch also closes the stream.
         if (srcFile == null)
         {
            meta = ImageMetadataReader.readMetadata(new BufferedInputStream(inF, bufferSize));
         }
         else
         {
            meta = ImageMetadataReader.readMetadata(new BufferedInputStream(inF, bufferSize));
            inS.close();
         }

         ret = ExifFactory.fromMeta(ctx, meta);
      }
      catch (Throwable e)
      {
         Log.d("exif failure", e.toString());
         e.printStackTrace();
         if (srcFile != null && inS != null)
         {
            try
            {
               inS.close();
            }
            catch (IOException ignored)
            {
            }
         }
      }

      // Set after the try block so the size survives a failed parse.
      ret.size = size;

      return checkSize(ret, bg);
   }

   /**
    * Simplifies "a/b" strings whose numerator is not "1": "10/1" gives "10", "8/3" gives
    * round(2.667) = "3", "2/500" gives 500 / 2 = 250 and "1/250", "3/4" gives 4 / 3 = 1 and then
    * "1". Values without a slash, starting with "1/", or with non-integer parts are returned
    * unchanged.
    */
   private static String normalizeFraction(String value)
   {
      String[] frac = value.split("/");

      if (!frac[0].equals("1"))
      {
         if (frac.length >= 2)
         {
            try
            {
               if (frac[1].equals("1"))
               {
                  value = frac[0];
               }
               else
               {

                  // A fraction above one is rounded to a whole number and returned at once.
                  if (Integer.valueOf(frac[0]) > Integer.valueOf(frac[1]))
                  {
                     value = String.valueOf(Math.round(Float.valueOf(frac[0])
                           / Float.valueOf(frac[1])));

                     return value;
                  }

                  // Integer division, so "3/500" becomes "1/166".
                  frac[1] = "" + Integer.valueOf(frac[1]) / Integer.valueOf(frac[0]);
                  frac[0] = "1" + "/" + frac[1];

                  if (frac[0].equals("1/1"))
                  {
                     value = "1";
                  }
                  else
                  {
                     value = frac[0];
                  }
               }
            }
            catch (NumberFormatException e)
            {
            }
         }
      }

      return value;
   }

   /**
    * Rejects placeholder descriptions by their lowercase prefix; any text starting with "na" is
    * rejected as well.
    */
   private static boolean isLogical(String desc)
   {
      desc = desc.toLowerCase();
      if (desc.startsWith("invalid") || desc.startsWith("undefined") || desc.startsWith("unknown")
            || desc.startsWith("na"))
         return false;
      else
         return true;
   }

   /**
    * Used by roundString to isolate the numeric core before parsing.
    */
   private static String trimCharacter(String desc)
   {
      // Without any digit, desc is cut down to the empty string. Both loops strip non-digits
      // from the ends, so "24.0 mm" becomes "24.0".
      while (desc.length() > 0 && !(desc.startsWith("0") || desc.startsWith("1") || desc.startsWith("2")
            || desc.startsWith("3") || desc.startsWith("4") || desc.startsWith("5")
            || desc.startsWith("6") || desc.startsWith("7") || desc.startsWith("8") || desc
            .startsWith("9")))
      {
         desc = desc.substring(1);
      }

      while (desc.length() > 0 && !(desc.endsWith("0") || desc.endsWith("1") || desc.endsWith("2") || desc.endsWith("3")
            || desc.endsWith("4") || desc.endsWith("5") || desc.endsWith("6") || desc.endsWith("7")
            || desc.endsWith("8") || desc.endsWith("9")))
      {
         desc = desc.substring(0, desc.length() - 1);
      }
      return desc;
   }

   /**
    * Turns commas into dots, trims non-digit ends, takes word number user after splitting on
    * splitPoint, rounds to decPos decimals and drops a ".0". With decPos 1, "18,25 mm" becomes
    * "18.25", then 182.5, rounded to 183 and divided back to "18.3". Text that still does not
    * parse is returned in its trimmed form.
    */
   private static String roundString(String desc, int decPos, String splitPoint, int user)
   {
      desc = trimCharacter(desc.replaceAll(",", "."));
      float res;

      try
      {
         if (!splitPoint.equals(""))
         {
            String temp[] = desc.split(splitPoint);
            desc = temp[user];
         }

         res = Float.valueOf(desc);

         // base is 10 to the power decPos, so 10 for one decimal.
         int base = 1;
         for (int i = 0; i < decPos; i++)
         {
            base *= 10;
         }

         res = (float) Math.round(base * res);
         res /= base;

         // Zero becomes the empty string, which callers use to skip the unit suffix.
         if (res == 0)
            return "";

         desc = "" + res;

         if (res == (int) res)
         {
            desc = "" + (int) res;
         }
      }
      catch (NumberFormatException ex)
      {
         return desc;
      }

      desc.replaceAll(".", ",");
      return desc;
   }

   /**
    * Eight-byte character-code prefix that EXIF UserComment values carry to declare a Unicode
    * encoding.
    */
   private static final byte UNICODE_COMMENT_HEADER[] = new byte[] { 'U', 'N', 'I', 'C', 'O', 'D',
         'E', '\0' };

   /**
    * Returns the header followed by desc encoded as UTF-16LE, so "Hi" yields 8 + 4 = 12 bytes.
    */
   public static byte[] exifComment(String desc) throws UnsupportedEncodingException
   {
      byte[] bytesComment;
      byte[] header = UNICODE_COMMENT_HEADER;
      byte[] comment = desc.getBytes("UTF-16LE");
      bytesComment = new byte[header.length + comment.length];
      System.arraycopy(header, 0, bytesComment, 0, header.length);
      System.arraycopy(comment, 0, bytesComment, header.length, comment.length);

      return bytesComment;
   }

   /**
    * Hook run by the private copy after the source tags are in place and before the thumbnail,
    * receiving the root and Exif sub-directories; the public copy overloads pass null.
    */
   public abstract static class onExifWriter
   {
      public abstract void onWrite(TiffOutputDirectory root, TiffOutputDirectory exif) throws Exception;
   }

   public static void writeMetadata(Context ctx, ExtendedFile outFile, Bitmap img, Point orgSize, ExportPreference exportPref)
   {
      // No source Exif, so only the thumbnail step and the XMP pass change the output.
      ExifFactory.copy(ctx, (Exif) null, outFile, img, orgSize, exportPref);
   }

   /**
    * Acts only when bg is given: a null Exif is replaced by a new one, and a width or height that
    * is empty, "-1" or "0" is taken from the bitmap group. With bg null the input is returned as
    * is, even when null.
    */
   public static Exif checkSize(Exif inputExif, BitmapGroup bg)
   {
      if (bg != null)
      {
         if (inputExif == null)
         {
            inputExif = new Exif();
         }

         if (inputExif.width.equals("") || inputExif.width.equals("-1")
               || inputExif.width.equals("0"))
         {
            inputExif.width = "" + bg.getWidth();
         }

         if (inputExif.height.equals("") || inputExif.height.equals("-1")
               || inputExif.height.equals("0"))
         {
            inputExif.height = "" + bg.getHeight();
         }
      }

      return inputExif;
   }

   public static void copy(Context ctx, Exif inputExif, ExtendedFile outFile, Bitmap img, Point orgSize, ExportPreference exportPref)
   {
      try
      {
         // Any throwable from the private overload is dropped, so callers get no signal of
         // failure.
         ExifFactory.copy(ctx, inputExif, outFile, null, img, orgSize, exportPref);
      }
      catch (Throwable chomp)
      {
      }
   }

   /**
    * inputExif stays null when inFile is null, and readFromFile may also return null; either way
    * copy then writes without source tags.
    */
   public static void copy(Context ctx, ExtendedFile inFile, ExtendedFile outFile, Bitmap img, Point orgSize, ExportPreference exportPref)
   {
      Exif inputExif = null;

      try
      {
         if (inFile != null)
         {
            inputExif = ExifFactory.readFromFile(ctx, inFile, false);
         }

         ExifFactory.copy(ctx, inputExif, outFile, img, orgSize, exportPref);
      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }

   }

   /**
    * Replaces any ISO field in the directory with the integer parsed from getISO; a non-numeric
    * ISO throws after removeField has run, leaving the directory without an ISO field.
    */
   private static void addExifISO(TiffOutputSet os, Exif exif, TiffOutputDirectory exifDirectory)
   {
      try
      {
         final int TAG_ID = ExifTagConstants.EXIF_TAG_ISO.tag;
         exifDirectory.removeField(TAG_ID);
         org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants.ExifDirectoryType exifDir = TiffDirectoryConstants.TIFF_DIRECTORY_IFD0;
         org.apache.sanselan.formats.tiff.constants.TagInfo field = ExifTagConstants.EXIF_TAG_ISO;
         Integer data = Integer.parseInt(exif.getISO());
         TiffOutputField nf = TiffOutputField.create(field, os.byteOrder, data);
         exifDirectory.add(nf);
      }
      catch (Throwable chomp)
      {
         chomp.printStackTrace();
      }
   }

   /**
    * Copies one metadata-extractor tag into exifDirectory, first removing any field with the same
    * tag number. Unnamed, orientation, resolution, color-space and image-size tags, and everything
    * in the thumbnail directory, are skipped. The Java type of the stored value picks the TIFF
    * type; a value that fails to convert is dropped silently after the old field was already
    * removed.
    */
   private static void addExifTag(TiffOutputSet os, Directory dir, Tag input,
         TiffOutputDirectory exifDirectory)
   {
      final int TAG_ID = input.getTagType();
      boolean handled = false;

      if (input.getTagName().startsWith("Unknown"))
      {
         handled = true;
      }
      else if (input.getTagName().startsWith("Orientation"))
      {
         handled = true;
      }
      else if (input.getTagName().startsWith("X Resolution"))
      {
         handled = true;
      }
      else if (input.getTagName().startsWith("Y Resolution"))
      {
         handled = true;
      }
      else if (input.getTagName().startsWith("Resolution Unit"))
      {
         handled = true;
      }
      else if (input.getTagName().startsWith("Color Space"))
      {
         handled = true;
      }
      else if (input.getTagName().contains("Image Width"))
      {
         handled = true;
      }
      else if (input.getTagName().contains("Image Height"))
      {
         handled = true;
      }

      // Thumbnail tags are skipped no matter their name.
      if (dir.getName().equals("Exif Thumbnail"))
         handled = true;

      if (!handled)
      {
         exifDirectory.removeField(TAG_ID);
         org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants.ExifDirectoryType exifDir = TiffDirectoryConstants.TIFF_DIRECTORY_IFD0;
         // Later checks override earlier ones, so the last matching substring decides the
         // directory type recorded in the TagInfo.
         if (input.getDirectoryName().contains("IFD1"))
            exifDir = TiffDirectoryConstants.TIFF_DIRECTORY_IFD1;
         if (input.getDirectoryName().contains("Exif SubIFD"))
            exifDir = TiffDirectoryConstants.EXIF_DIRECTORY_SUB_IFD;
         if (input.getDirectoryName().contains("Exif IFD0"))
            exifDir = TiffDirectoryConstants.EXIF_DIRECTORY_IFD0;
         if (input.getDirectoryName().contains("GPS"))
            exifDir = TiffDirectoryConstants.EXIF_DIRECTORY_GPS;

         // Raw value as stored by the metadata-extractor; its class decides which branch below
         // writes it.
         Object content = dir.getObject(TAG_ID);
         // The metadata-extractor in use gives text tags as StringValue
         if (content instanceof com.drew.metadata.StringValue)
            content = content.toString();

         if (input.getTagName().startsWith("Exposure Bias"))
         {
            try
            {
               org.apache.sanselan.formats.tiff.constants.TagInfo field = ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION;
               // The description is rebuilt as a rational: "-1/3 EV" gives numerator -1 and
               // denominator 3; a whole-number description has no second part and is dropped by
               // the catch.
               String split[] = input.getDescription().split(" ");
               split = split[0].split("/");
               RationalNumber comp = new RationalNumber(Integer.parseInt(split[0]),
                     Integer.parseInt(split[1]));
               TiffOutputField exCompOutputField = TiffOutputField.create(field, os.byteOrder, comp);
               exifDirectory.add(exCompOutputField);
            }
            catch (Throwable e) // not parsable
            {
            }
         }
         else
         {
            try
            {
               if (content instanceof byte[])
               {
                  byte[] d = (byte[]) content;
                  // Larger byte values are left out entirely, not truncated.
                  if (d.length <= MAX_TAG_SIZE)
                  {

                     org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                           input.getTagName(), TAG_ID,
                           org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_BYTE,
                           d.length, exifDir);

                     TiffOutputField nf = new TiffOutputField(
                           field,
                           org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_BYTE,
                           d.length, d);

                     exifDirectory.add(nf);
                  }
               }
               else if (content instanceof Rational[])
               {
                  Rational[] rational = (Rational[]) content;
                  RationalNumber d[] = new RationalNumber[rational.length];
                  for (int i = 0; i < d.length; i++)
                  {
                     // Numerator and denominator are narrowed from long to int.
                     d[i] = new RationalNumber((int) rational[i].getNumerator(),
                           (int) rational[i].getDenominator());
                  }

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,
                        d.length, exifDir);
                  TiffOutputField nf = null;
                  nf = TiffOutputField.create(field, os.byteOrder, d);
                  exifDirectory.add(nf);
               }
               else if (content instanceof int[])
               {
                  // Integer arrays are written as SHORT fields.
                  int[] integer = (int[]) content;
                  Integer d[] = new Integer[integer.length];
                  for (int i = 0; i < d.length; i++)
                  {
                     d[i] = integer[i];
                  }

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_SHORT,
                        d.length, exifDir);

                  TiffOutputField nf = null;
                  nf = TiffOutputField.create(field, os.byteOrder, d);
                  exifDirectory.add(nf);
               }
               else if (content instanceof Rational)
               {
                  Rational d = (Rational) content;

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,
                        1, exifDir);

                  TiffOutputField nf = null;
                  nf = TiffOutputField.create(field, os.byteOrder, d);
                  exifDirectory.add(nf);
               }
               else if (content instanceof Long)
               {
                  long i = (Long) content;

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_LONG,
                        1, exifDir);
                  TiffOutputField nf = null;
                  nf = TiffOutputField.create(field, os.byteOrder, Long.valueOf(i));
                  exifDirectory.add(nf);
               }
               else if (content instanceof Integer)
               {
                  int i = (Integer) content;

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_SHORT,
                        1, exifDir);

                  TiffOutputField nf = null;
                  nf = TiffOutputField.create(field, os.byteOrder, Integer.valueOf(i));
                  exifDirectory.add(nf);
               }
               else if (content instanceof String)
               {
                  String s = (String) content;
                  byte b[] = s.getBytes("ISO-8859-1");
                  // Strings of 4096 characters or more are left out; ISO-8859-1 gives one byte per
                  // character, so b.length equals the character count.
                  if (s.length() < 4096)
                  {

                     org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                           input.getTagName(),
                           TAG_ID,
                           org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                           b.length, exifDir);
                     TiffOutputField nf = new TiffOutputField(
                           field,
                           org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                           b.length, b);
                     exifDirectory.add(nf);
                  }
               }
               else
               {
                  // Any other value type is read back through getDouble and written as a DOUBLE
                  // field.
                  double d = dir.getDouble(TAG_ID);

                  org.apache.sanselan.formats.tiff.constants.TagInfo field = new org.apache.sanselan.formats.tiff.constants.TagInfo(
                        input.getTagName(),
                        TAG_ID,
                        org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants.FIELD_TYPE_DOUBLE,
                        1, exifDir);
                  TiffOutputField nf = null;

                  nf = TiffOutputField.create(field, os.byteOrder, Double.valueOf(d));

                  exifDirectory.add(nf);
               }
            }
            catch (Throwable e)
            {
               // cannot parse value
            }
         }
      }
   }

   /**
    * Routes each directory by name: names containing "Exif Sub" go to the Exif sub-IFD, "gps" to
    * the GPS directory, and all others, maker notes and IPTC included, to the root. Requires
    * inputExif.metadata to be non-null.
    */
   public static void putExifIntoDirectory(Exif inputExif, TiffOutputSet os)
         throws ImageWriteException
   {
      for (Iterator<Directory> it = inputExif.metadata.getDirectories().iterator(); it.hasNext();)
      {
         Directory dir = it.next();
         TiffOutputDirectory exifDirectory;

         if (dir.getName().contains("Exif Sub"))
         {
            exifDirectory = os.getOrCreateExifDirectory();
         }
         else if (dir.getName().toLowerCase().equals("gps"))
         {
            exifDirectory = os.getOrCreateGPSDirectory();
         }
         else
         {
            exifDirectory = os.getOrCreateRootDirectory();
         }

         Iterator<Tag> tIt = dir.getTags().iterator();

         // When the sub-IFD lacks a real ISO tag, the ISO that fromMeta found elsewhere is written
         // instead, before the tag loop runs.
         if (dir.getName().contains("Exif Sub") && !dir.containsTag(ExifTagConstants.EXIF_TAG_ISO.tag))
         {
            Log.d("exif_copy", "no iso tag, looking manually");
            if (inputExif.hasISO())
               ExifFactory.addExifISO(os, inputExif, exifDirectory);
         }

         while (tIt.hasNext())
         {
            Tag inTag = tIt.next();
            ExifFactory.addExifTag(os, dir, inTag, exifDirectory);
         }
      }
   }

   public static String getXMPData(Context ctx, ExtendedFile inFile)
   {
      String xml = null;

      // Only files whose MIME type is guessed as JPEG or whose extension is dng are read; others
      // return null.
      if (inFile.guessMimeType().equals("image/jpeg") || inFile.getFileExtension().toLowerCase().equals("dng"))
      {
         try
         {
            InputStream is = new BufferedInputStream(inFile.getInputStream());
            // Stream is closed even when Sanselan throws; the error is printed and null returned.
            try
            {
               xml = Sanselan.getXmpXml(is, inFile.toString(), null);
            }
            finally
            {
               is.close();
            }
         }
         catch (Throwable e)
         {
            e.printStackTrace();
         }
      }

      return xml;
   }

   /**
    * Replaces one field in a JPEG's Exif sub-directory: reads the existing output set, swaps in
    * text encoded with the platform default charset, writes the image losslessly to a
    * "~pm"-prefixed sibling file and renames that over the original. Any throwable is only
    * printed.
    */
   private static void changeExifContent(ExtendedFile inFile, TagInfo info, FieldType type,
         String text)
   {
      try
      {
         final ExtendedFile inF = inFile;
         final InputStream inS = inF.getInputStream();
         final ExtendedFile outFTemp = new ExtendedFile(inF.getParentFile(), "~pm" + inF.getName());

         final IImageMetadata meta = Sanselan.getMetadata(inS, inF.getName());
         inS.close();

         TiffOutputSet outputSet = null;
         final JpegImageMetadata jpegMetadata = (JpegImageMetadata) meta;
         if (jpegMetadata != null)
         {
            final TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif)
            {
               outputSet = exif.getOutputSet();
            }
         }

         TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();

         // make sure to remove old value if present
         final byte NEW_COMMENT[] = text.getBytes();
         final TiffOutputField personalCommentField = new TiffOutputField(info, type,
               NEW_COMMENT.length, NEW_COMMENT);

         // Removing first keeps the directory from holding two entries for the tag.
         exifDirectory.removeField(info);
         exifDirectory.add(personalCommentField);

         final InputStream inputStreamForOutput = inF.getInputStream();
         final OutputStream fos = outFTemp.getOutputStream();
         new ExifRewriter().updateExifMetadataLossless(inputStreamForOutput, fos, outputSet);
         inputStreamForOutput.close();
         fos.close();

         outFTemp.renameTo(inF);
      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }

   }

   /**
    * Writes outFile as inFile with its XMP replaced by xmpData's XML; does nothing unless outFile
    * looks like JPEG and xmpData is non-null. When there is IPTC data and both files are local, it
    * calls copyFile and then insertIPTC with keyword, headline and byline-title records. Returns
    * true only if every step finished without throwing.
    */
   private static boolean putXMPData(Context ctx, ExtendedFile inFile, ExtendedFile outFile,
         XMPInterface xmpData)
   {
      boolean success = false;

      if (outFile.guessMimeType().equals("image/jpeg"))
      {
         if (xmpData != null)
         {
            try
            {
               final OutputStream os = new BufferedOutputStream(outFile.getOutputStream());
               try
               {
                  final InputStream is = inFile.getInputStream();
                  try
                  {
                     final JpegXmpRewriter xmp = new JpegXmpRewriter();
                     xmp.updateXmpXml(is, os, xmpData.getXMPAsString());
                  }
                  finally
                  {
                     is.close();
                  }
               }
               finally
               {
                  os.close();
               }

               if (xmpData.hasIPTCData() && inFile.isLocal() && outFile.isLocal())
               {
                  inFile.copyFile(ctx, outFile, inFile);
                  ArrayList<IPTCRecord> records = new ArrayList<IPTCRecord>();

                  for (String keyword : xmpData.getKeywords())
                  {
                     records.add(new IPTCRecord(IPTCConstants.IPTC_TYPE_KEYWORDS, keyword));
                  }

                  // Title is stored as the IPTC headline and the description as the byline title.
                  records
                        .add(new IPTCRecord(IPTCConstants.IPTC_TYPE_HEADLINE, xmpData.getTitle()));
                  records.add(new IPTCRecord(IPTCConstants.IPTC_TYPE_BYLINE_TITLE, xmpData
                        .getDescription()));

                  insertIPTC(ctx, inFile, outFile, records);
               }

               success = true;
            }
            catch (Throwable e)
            {
               e.printStackTrace();
            }
         }
      }

      return success;
   }

   /**
    * Streams inFile to out through JpegIptcRewriter with data as IPTC records and an empty second
    * record list; output closes before input and any exception reaches the caller.
    */
   private static void insertIPTC(Context ctx, ExtendedFile inFile, ExtendedFile out,
         ArrayList<IPTCRecord> data) throws IOException, ImageWriteException, ImageReadException
   {
      InputStream is = inFile.getInputStream();
      try
      {
         BufferedOutputStream os = new BufferedOutputStream(out.getOutputStream());
         try
         {
            JpegIptcRewriter iptc = new JpegIptcRewriter();
            PhotoshopApp13Data iptcData = new PhotoshopApp13Data(data, new ArrayList<IPTCRecord>());
            iptc.writeIPTC(is, os, iptcData);
         }
         finally
         {
            os.close();
         }
      }
      finally
      {
         is.close();
      }
   }

   public static boolean putXMPData(Context ctx, ExtendedFile outFile, XMPInterface xmpData)
   {
      // The temp file is the write target, while outFile serves as the source of the private
      // overload.
      ExtendedFile usedTemp = ExtendedFile.createTempFile(ctx, outFile);
      boolean success = ExifFactory.putXMPData(ctx, outFile, usedTemp, xmpData);

      if (success)
      {
         // On success the temp replaces outFile, and the rename result becomes the return value;
         // on failure outFile is untouched.
         success = usedTemp.renameTo(outFile);
      }
      else
      {
         usedTemp.delete();
      }

      return success;
   }

   /**
    * Order matters: source tags first, then the callback so it can override them, then the
    * thumbnail. TIFF outputs skip writing entirely. For other types outF is rewritten losslessly
    * into a temp file, then putXMPData writes temp plus XMP back to outF; if that XMP step fails
    * the temp is renamed onto outF instead, so the EXIF changes still land. Every throwable ends
    * in the log.
    */
   private static void copy(Context ctx, Exif inputExif, ExtendedFile outFile, onExifWriter cb,
         Bitmap img, Point orgSize, ExportPreference exportPref)
   {
      final ExtendedFile outF = outFile;

      try
      {
         final TiffOutputSet os = new TiffOutputSet();

         if (inputExif != null)
         {
            ExifFactory.putExifIntoDirectory(inputExif, os);
         }

         // Both directories are created even without source tags, so the callback never receives
         // null.
         final TiffOutputDirectory outputRootDirectory = os.getOrCreateRootDirectory();
         final TiffOutputDirectory outDir = os.getOrCreateExifDirectory();

         if (cb != null)
         {
            cb.onWrite(outputRootDirectory, outDir);
         }

         if (img != null)
         {
            ExifFactory.writeThumbnail(os, img, orgSize);
         }

         // For TIFF the set is built but never written to the file.
         if (!outF.guessMimeType().equals("image/tiff"))
         {
            ExtendedFile outFTemp = ExtendedFile.createTempFile(ctx, outF);

            try
            {
               final InputStream inS = outF.getInputStream();
               try
               {
                  final OutputStream os2 = new BufferedOutputStream(outFTemp.getOutputStream());
                  try
                  {
                     final ExifRewriter er = new ExifRewriter();
                     er.updateExifMetadataLossless(inS, os2, os);
                  }
                  finally
                  {
                     os2.close();
                  }
               }
               finally
               {
                  inS.close();
               }
            }
            catch (Throwable ex)
            {
               outFTemp.delete();
               // Passed to the outer handler, which only logs it; outF has not been touched yet.
               throw ex;
            }

            // Built from outF before it is replaced, then reset before being written.
            XMPInterface xmp = new XMPInterface(ctx, outF, false);
            xmp.reset();

            if (!ExifFactory.putXMPData(ctx, outFTemp, outF, xmp))
            {
               outFTemp.renameTo(outF);
            }
            else
            {
               outFTemp.delete();
            }
         }
      }
      catch (Throwable e)
      {
         Log.d("fatal exif failure", "Stacktrace:");
         e.printStackTrace();
      }
   }

   public static Bitmap scaleBitmapForThumbnail(Bitmap img)
   {
      // Returns whatever BitmapOperations produces for THUMB_SIZE with the argument 2.
      img = BitmapOperations.scaleBitmapCompletePixels(img, THUMB_SIZE, 2);

      return img;
   }

   /**
    * Adds orgSize as LONG image width and height fields to the existing Exif directory; img is not
    * read.
    */
   private static void writeSize(TiffOutputSet os, Bitmap img, Point orgSize) throws ImageWriteException
   {
      RationalNumberUtilities.getRationalNumber(320.0);

      TiffOutputField widthField = TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_WIDTH,
            os.byteOrder, Long.valueOf(orgSize.x));

      TiffOutputField heightField = TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT,
            os.byteOrder, Long.valueOf(orgSize.y));

      os.getExifDirectory().add(widthField);
      os.getExifDirectory().add(heightField);
   }

   /**
    * Skips images whose original area is under 350000 pixels: 640 × 480 = 307200 gets no
    * thumbnail, 800 × 600 = 480000 does. Otherwise img is JPEG-compressed at THUMB_QUALITY as
    * given, without scaling, and stored in a new directory; orgSize must be non-null whenever img
    * is.
    */
   private static void writeThumbnail(TiffOutputSet os, Bitmap img, Point orgSize)
   {
      ByteArrayOutputStream thumbArray = new ByteArrayOutputStream();

      // no thumb for smaller images
      if (orgSize.x * orgSize.y < 350000)
         return;

      img.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, thumbArray);

      final byte[] bytesOut = thumbArray.toByteArray();

      // Directory type 1 is IFD1, where EXIF keeps the thumbnail.
      TiffOutputDirectory d = new TiffOutputDirectory(1);

      // Offset 0 and the full length describe the whole compressed byte array as the image data.
      org.apache.sanselan.formats.tiff.JpegImageData imageData = new org.apache.sanselan.formats.tiff.JpegImageData(
            0, bytesOut.length, bytesOut);

      d.setJpegImageData(imageData);

      try
      {
         // An ImageWriteException from adding the directory is only printed, and the export
         // continues without a thumbnail.
         os.addDirectory(d);
      }
      catch (ImageWriteException e)
      {
         e.printStackTrace();
      }
   }
}
