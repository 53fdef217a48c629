/*
 * Binds a list of file-or-folder items to rows of a list view. When the list hands back a recycled
 * row, getView reuses it and reads its child views from a holder kept in the view's tag; otherwise
 * it inflates a new row and builds that holder. It then fills the row from the item at that
 * position: a file row shows size, id, download count and date, while a folder row hides that info
 * block. A selected item's name is drawn in orange, any other in black.
 */
package de.fenlavio.sharedownloader.gui.filelist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HosterFileOverallViewAdapter extends BaseAdapter {

  private Context context;
  /**
   * The constructor keeps the caller's list itself rather than a copy, so getCount and getItem
   * always read that same list.
   */
  private ArrayList<HosterFileOverallViewItem> items;
  private LayoutInflater inflater;

  public HosterFileOverallViewAdapter(Context context, ArrayList<HosterFileOverallViewItem> items) {
    this.items = items;
    this.context = context;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public HosterFileOverallViewItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an item's id changes whenever the list is re-sorted.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    OverallHolder holder = null;

    if (view == null) {
      view = inflater.inflate(R.layout.hoster_file_overall_view_row, null);
      holder = new OverallHolder();
      holder.filename = (TextView)view.findViewById(R.id.txt_hoster_file_overall_view_row_filename);
      holder.filesize = (TextView)view.findViewById(R.id.txt_hoster_file_overall_view_row_size);
      holder.id = (TextView)view.findViewById(R.id.txt_hoster_file_overall_view_row_id);
      holder.date = (TextView)view.findViewById(R.id.txt_hoster_file_overall_view_row_date);
      holder.dls = (TextView)view.findViewById(R.id.txt_hoster_file_overall_view_row_dls);
      holder.icon = (ImageView)view.findViewById(R.id.imgview_hoster_file_overall_view_row_icon);
      holder.info = (LinearLayout)view.findViewById(R.id.lay_hoster_file_overall_view_row_info);
      // The holder is stored as the tag so the findViewById lookups run once per inflated row, not
      // on every bind.
      view.setTag(holder);
    } else {
      holder = (OverallHolder)view.getTag();
    }

    HosterFileOverallViewItem item = getItem(position);

    holder.filename.setText(item.getFilename());

    // Typ 1 = Datei, sonst Ordner
    if (item.getType() == 1) {
      holder.icon.setImageResource(R.drawable.ic_file);
      holder.filesize.setText(Utils.formatSize(item.getFileSize()));
      holder.id.setText(item.getFileId());
      holder.dls.setText(String.valueOf(item.getDls()));
      // The info block is made visible again because a recycled row may last have shown a folder,
      // which hid it.
      holder.info.setVisibility(View.VISIBLE);
      // A missing date clears the text so a recycled row does not keep the previous item's date.
      if (item.getDate() != null)
        holder.date.setText(new SimpleDateFormat("dd.MM.yyyy").format(item.getDate()));
      else
        holder.date.setText("");
    } else {
      holder.icon.setImageResource(R.drawable.ic_folder);
      holder.info.setVisibility(View.GONE);
    }
    // The colour is set in both branches so a recycled row that was selected does not stay orange.
    if (item.isSelected()) {
      holder.filename.setTextColor(Color.rgb(255, 128, 0));
    } else {
      holder.filename.setTextColor(Color.BLACK);
    }
    return view;
  }


  /**
   * Caches the child views of one inflated row; getView keeps it as the row's tag.
   */
  private static class OverallHolder {

    TextView filename;
    TextView filesize;
    TextView id;
    TextView date;
    TextView dls;
    ImageView icon;
    LinearLayout info;

  }

}
