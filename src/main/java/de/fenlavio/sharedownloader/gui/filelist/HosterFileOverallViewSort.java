/*
 * Sorts a list of items in place by name, date, size or download count, keeping folders ahead of
 * files. The comparator compares by the chosen key only when both items have the same type; for a
 * file against a folder it uses only the type. For descending order, the whole comparator is
 * reversed.
 */
package de.fenlavio.sharedownloader.gui.filelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HosterFileOverallViewSort {

  public static final int SORT_NAME = 1;

  public static final int SORT_DATE = 2;

  public static final int SORT_SIZE = 3;

  public static final int SORT_DDL = 4;

  /**
   * The type argument is one of the SORT_ constants above, and asc picks ascending or descending
   * order.
   */
  public static void sort(ArrayList<HosterFileOverallViewItem> item, final boolean asc, final int type) {
    final Comparator<HosterFileOverallViewItem> mComparator = new Comparator<HosterFileOverallViewItem>() {
      @Override
      public int compare(HosterFileOverallViewItem item1, HosterFileOverallViewItem item2) {
        int returnVal = -1;

        // The chosen key is compared only within one type, so the sort never mixes files and
        // folders.
        if (item1.getType() == item2.getType()) {
          switch (type) {
            case SORT_NAME:
              return compareToFilename(item1, item2);
            case SORT_DATE:
              return compareToDate(item1, item2);
            case SORT_SIZE:
              return compareToSize(item1, item2);
            case SORT_DDL:
              return compareToDdl(item1, item2);
          }

        }
        // Folders land before files in both directions. With asc true, a file against a folder
        // gives 1, so the file goes after it. With asc false it gives -1, which reverseOrder flips
        // to 1, so the file still goes after the folder.
        if (item1.getType() == 1) // Item1 ist eine Datei
          returnVal = asc ? 1 : -1;
        else
          // Item1 ist ein Ordner
          returnVal = asc ? -1 : 1;

        return returnVal;

      }

    };

    // For descending order the whole comparator is reversed. Ties that fall back to the name are
    // therefore also in reverse name order.
    if (!asc) {
      Collections.sort(item, Collections.reverseOrder(mComparator));
    } else
      Collections.sort(item, mComparator);
  }

  /**
   * Compares names ignoring case. In ascending order, a missing name sorts after a present one,
   * and two missing names are equal. The date and download-count comparisons use this to break
   * ties.
   */
  private static int compareToFilename(HosterFileOverallViewItem item1, HosterFileOverallViewItem item2) {
    return (item1.getFilename() == null && item2.getFilename() == null) ? 0 : item1.getFilename() == null ? 1
        : item2.getFilename() == null ? -1 : item1.getFilename().compareToIgnoreCase(item2.getFilename());
  }

  private static int compareToDate(HosterFileOverallViewItem item1, HosterFileOverallViewItem item2) {
    int returnVal = -1;
    // Felder ohne Datum sind immer an letzter Stelle
    if (item1.getDate() == null && item2.getDate() == null) {
      returnVal = 0;
    } else if (item1.getDate() == null) {
      returnVal = 1;
    } else if (item2.getDate() == null) {
      returnVal = -1;
    } else {
      // When both dates are equal, the name decides, so items from the same day keep a stable name
      // order.
      returnVal = item1.getDate().compareTo(item2.getDate());
      if (returnVal == 0) {
        returnVal = compareToFilename(item1, item2);
      }
    }

    return returnVal;
  }

  private static int compareToSize(HosterFileOverallViewItem item1, HosterFileOverallViewItem item2) {
    // Boxing and compareTo compare the sizes without subtracting them, so large sizes cannot
    // overflow the result.
    return Long.valueOf(item1.getFileSize()).compareTo(Long.valueOf(item2.getFileSize()));
  }

  private static int compareToDdl(HosterFileOverallViewItem item1, HosterFileOverallViewItem item2) {
    int returnVal = -1;
    returnVal = Integer.valueOf(item1.getDls()).compareTo(Integer.valueOf(item2.getDls()));
    // When download counts are equal, the name decides the order.
    if (returnVal == 0) {
      return compareToFilename(item1, item2);
    }
    return returnVal;
  }
}
