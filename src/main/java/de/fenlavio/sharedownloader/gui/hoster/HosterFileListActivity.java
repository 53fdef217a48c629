/*
 * Browses the files and folders of the active hoster account. Each folder listing is fetched on a
 * background thread, sorted, cached by folder id, and handed back to the main thread through a
 * Handler; an inner adapter then lists that folder's subfolders first and its files after them.
 * Tapping a folder pushes the current id on a stack and loads the new folder; back pops that
 * stack, or leaves the activity once it is empty. Menu actions call the hoster behind a progress
 * dialog, then reload the current folder, skipping the cache.
 */
package de.fenlavio.sharedownloader.gui.hoster;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.AccountController;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterController;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFileFolder;
import de.fenlavio.sharedownloader.hoster.HosterFolder;
import de.fenlavio.sharedownloader.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class HosterFileListActivity extends ListActivity {

  protected HosterFileFolder hosterFileFolder;

  protected AccountController accountController;

  protected HosterController hosterController;

  protected HosterAbstract hosterAbstract;
  protected MainApplication mainApplication;

  /**
   * Id of the folder being shown. It starts as "0", the first id onCreate fetches, and every
   * reload and new folder uses it.
   */
  private String currentFolderId = "0";

  /**
   * Holds ids of the folders that were left by tapping into a subfolder; onBackPressed pops them
   * in reverse order.
   */
  private Stack<String> folderStack = new Stack<String>();

  private Handler handler;

  /**
   * Keyed by folder id. Entries are only added or replaced, never removed, so going back to a
   * folder shows its cached list without a new request.
   */
  private Map<String, HosterFileFolder> cacheHosterFileFolder;

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.hoster_file_list_activity);

    // Service
    mainApplication = (MainApplication)getApplicationContext();
    accountController = mainApplication.getAccountController();
    hosterController = mainApplication.getHosterController();
    // The hoster for the active account is looked up once; every later call to the hoster goes
    // through it.
    hosterAbstract = hosterController.getHoster(mainApplication.getAktiveAccount());

    // Created on the main thread, so each runnable posted to it from a worker thread runs on the
    // UI thread.
    handler = new Handler();

    // Fetch threads read and fill it at the same time
    cacheHosterFileFolder = Collections.synchronizedMap(new HashMap<String, HosterFileFolder>());
    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
    // The dialog is created and closed at once so showProgressDialog can later reuse it, changing
    // only its message.
    progressDialog.cancel();

    registerForContextMenu(getListView());

    fetchFileData(currentFolderId);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    final MenuInflater inflater = getMenuInflater();
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    FileListAdapter adapter = (FileListAdapter)getListAdapter();
    // This uses info.id where the other handlers use info.position; since getItemId returns the
    // position, both give the same row.
    if (adapter.getItemViewType((int)info.id) == FileListAdapter.TYPE_FILE) {
      inflater.inflate(R.menu.hoster_file_menu_file, menu);
    } else {
      inflater.inflate(R.menu.hoster_file_menu_folder, menu);

    }

  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    final FileListAdapter adapter = (FileListAdapter)getListAdapter();
    // Positions below folders.length are folders; a file's index is the position minus that count.
    // With 3 folders, position 5 is files[2].
    final boolean selectedIsFile = adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE;

    switch (item.getItemId()) {
      case R.id.hoster_file_menu_download:
        if (adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE) {
          Intent intent = new Intent(this, HosterActivity.class);
          // The file's URL is sent under the key "fileId" to HosterActivity.
          intent.putExtra("fileId", adapter.files[info.position - adapter.folders.length].getUrl());
          startActivity(intent);
        }
        break;
      case R.id.hoster_file_menu_url:
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE) {
          clipboardManager.setText(adapter.files[info.position - adapter.folders.length].getUrl());
        } else {
          clipboardManager.setText(adapter.folders[info.position].getUrl());
        }
        Toast.makeText(this, R.string.url_copied, Toast.LENGTH_SHORT).show();
        break;
      case R.id.hoster_file_menu_delete:
        new AlertDialog.Builder(this).setMessage(R.string.hoster_file_list_activity__menu_delete_message)
            .setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                // The reload after it skips the cache so the deleted entry disappears from the list.
                progressThread(getResources().getString(R.string.please_wait), new Runnable() {
                  public void run() {
                    // The worker thread reads the adapter and menu info captured when the menu was
                    // opened. It decides again here whether the row is a file or a folder.
                    if (adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE) {
                      hosterAbstract.deleteFile(adapter.files[info.position - adapter.folders.length]);
                    } else {
                      hosterAbstract.deleteFolder(adapter.folders[info.position]);
                    }
                  }
                }, getResources().getString(R.string.file_was_deleted));
              }
            }).setNegativeButton(android.R.string.no, null).show();
        break;
      case R.id.hoster_file_menu_rename:

        final EditText renameText = new EditText(this);
        if (adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE) {
          renameText.setText(adapter.files[info.position - adapter.folders.length].getFilename());
        } else {
          renameText.setText(adapter.folders[info.position].getTitle());
        }

        new AlertDialog.Builder(this).setTitle(R.string.rename).setCancelable(true).setView(renameText)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {

                // The new name is read here, on the UI thread, so the worker thread gets only the
                // string and never touches the EditText.
                final String name = renameText.getText().toString();
                // The reload after the rename replaces the cached list
                progressThread(getResources().getString(R.string.please_wait), new Runnable() {
                  public void run() {
                    if (adapter.getItemViewType(info.position) == FileListAdapter.TYPE_FILE) {
                      hosterAbstract.renameFile(adapter.files[info.position - adapter.folders.length], name);
                    } else {
                      hosterAbstract.renameFolder(adapter.folders[info.position], name);
                    }
                  }
                }, getResources().getString(R.string.file_has_been_renamed));
              }
            }).setNegativeButton(android.R.string.cancel, null).show();
        break;
      case R.id.hoster_file_menu_move_in_folder:
        // Verschieben
        if (selectedIsFile) {

          // The spinner is built on the UI thread before the worker starts, so the posted runnable
          // can fill it and put it in the dialog.
          final Spinner spinner = new Spinner(this);

          // Only files can be moved. The folder tree is fetched off the UI thread; a null tree
          // shows no dialog.
          showProgressDialog(getResources().getString(R.string.please_wait));
          Thread folderTreeThread = new Thread(new Runnable() {
            public void run() {
              final HosterFolder[] folderTree = hosterAbstract.fetchFolderTree();
              handler.post(new Runnable() {
                public void run() {
                  cancelProgressDialog();
                  if (folderTree == null) {
                    return;
                  }
                  // folderTreeNames runs parallel to folderTree. The spinner index picked later
                  // addresses both, giving the target folder's id and the name shown in the toast.
                  final String[] folderTreeNames = new String[folderTree.length];
                  int count = 0;
                  for (HosterFolder folder : folderTree) {
                    folderTreeNames[count++] = folder.getTitle();
                  }
                  ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(HosterFileListActivity.this,
                      android.R.layout.simple_spinner_item, folderTreeNames);

                  adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                  spinner.setAdapter(adapterSpinner);

                  new AlertDialog.Builder(HosterFileListActivity.this)
                      .setTitle(R.string.file_move_in_folder)
                      .setMessage(
                          getResources().getString(R.string.file__).replace(
                              "%s",
                              adapter.files[info.position - adapter.folders.length].getFilename())).setCancelable(true)
                      .setView(spinner)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                          // The position is read on the UI thread before the worker thread starts.
                          final int pos = spinner.getSelectedItemPosition();

                          progressThread(getResources().getString(R.string.please_wait), new Runnable() {
                            public void run() {
                              hosterAbstract
                                  .moveFile(adapter.files[info.position - adapter.folders.length], folderTree[pos].getId());
                            }
                          }, getResources().getString(R.string.file_was_been_removed_).replace("%s", folderTreeNames[pos]));

                        }
                      }).setNegativeButton(android.R.string.cancel, null).show();
                }
              });
            }
          });
          folderTreeThread.setName("folderTreeThread");
          folderTreeThread.start();
        }
        break;
      default:
        break;
    }

    return true;
  }

  /**
   * Shows one folder's contents as a single list. Positions 0 to folders.length - 1 are subfolders
   * and the rest are files. The vis array holds, per position, whether a file row's extra details
   * are expanded.
   */
  private class FileListAdapter extends BaseAdapter {

    private static final int TYPE_FILE = 0;
    private static final int TYPE_FOLDER = 1;
    private int listLength;
    private HosterFile[] files;
    private HosterFolder[] folders;
    private HosterFileListActivity activity;
    private boolean[] vis;

    public FileListAdapter(HosterFileListActivity hosterFileListActivity, HosterFileFolder hosterFileFolder) {
      // fetchFileData builds this only with a non-null folder. A null argument leaves the arrays
      // unset and the count at 0.
      if (hosterFileFolder != null) {
        activity = hosterFileListActivity;
        files = hosterFileFolder.getHosterFiles().toArray(new HosterFile[hosterFileFolder.getHosterFiles().size()]);
        folders = hosterFileFolder.getHosterFolders()
            .toArray(new HosterFolder[hosterFileFolder.getHosterFolders().size()]);
        listLength = files.length + folders.length;
        // Every entry starts false, so a freshly loaded folder shows all file rows collapsed.
        vis = new boolean[listLength];
      }

    }

    @Override
    public int getViewTypeCount() {
      // Two view types make the list recycle file rows only for files and folder rows only for
      // folders. getView relies on this when it reads the tag's fields for the row's type.
      return 2;
    }

    @Override
    public int getCount() {
      return listLength;
    }

    @Override
    public Object getItem(int position) {
      // The position itself is returned as the item; the activity reads the files and folders
      // arrays directly instead.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      if (position < folders.length) {
        return TYPE_FOLDER;
      } else {
        return TYPE_FILE;
      }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      ListData listData = null;

      // A row is inflated only when no recycled view is given. Its layout and the fields filled in
      // ListData depend on the view type at this position.
      if (v == null) {

        listData = new ListData();

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (getItemViewType(position)) {
          case TYPE_FILE:
            v = inflater.inflate(R.layout.hoster_file_folder_list, parent, false);

            listData.filename = (TextView)v.findViewById(R.id.hoster_file_list_filename);
            listData.fileId = (TextView)v.findViewById(R.id.hoster_file_list_id);
            listData.downloadCount = (TextView)v.findViewById(R.id.hoster_file_list_download_count);
            listData.date = (TextView)v.findViewById(R.id.hoster_file_list_date);
            listData.size = (TextView)v.findViewById(R.id.hoster_file_list_size);
            listData.exp = (LinearLayout)v.findViewById(R.id.hoster_file_folder_list_exp);
            break;
          case TYPE_FOLDER:
            v = inflater.inflate(R.layout.hoster_folder_list, parent, false);

            listData.filename = (TextView)v.findViewById(R.id.hoster_folder_list_foldername);
            break;
        }

        v.setTag(listData);

      } else {
        listData = (ListData)v.getTag();
      }


      switch (getItemViewType(position)) {
        case TYPE_FILE:
          listData.filename.setText(files[position - folders.length].getFilename());
          listData.downloadCount.setText(files[position - folders.length].getDlCount() + " DLs");
          listData.fileId.setText("ID: " + files[position - folders.length].getId());
          listData.date.setText(new SimpleDateFormat("dd.MM.yyyy").format(files[position - folders.length].getDate()));
          listData.size.setText(Utils.formatMByte(files[position - folders.length].getSize()));
          // Visibility is set on every bind so a recycled row shows the expanded state of its own
          // position, not of the row it last showed.
          listData.exp.setVisibility(vis[position] ? LinearLayout.VISIBLE : LinearLayout.GONE);
          break;
        case TYPE_FOLDER:
          listData.filename.setText(folders[position].getTitle());
          break;
      }

      return v;
    }

    /**
     * Only file rows expand. notifyDataSetChanged is still called in every case, which rebinds the
     * visible rows so the change shows.
     */
    public void toggle(int position) {
      if (getItemViewType(position) == TYPE_FILE) {
        vis[position] = !vis[position];
      }
      notifyDataSetChanged();
    }

  }

  /**
   * Holds the child views of one inflated row. Folder rows fill only filename; file rows fill
   * every field.
   */
  static class ListData {

    TextView filename;
    TextView fileId;
    TextView downloadCount;
    TextView date;
    TextView size;
    LinearLayout exp;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    FileListAdapter adapter = (FileListAdapter)getListAdapter();

    if (adapter.getItemViewType(position) == FileListAdapter.TYPE_FILE) {

      // Tapping a file only shows or hides its details; tapping a folder opens it.
      adapter.toggle(position);

    } else {

      setCurrentFolderId(adapter.folders[position].getId());

    }
  }

  /**
   * With stackUse false the current id is not pushed, so going back does not put the folder just
   * left back onto the stack.
   */
  private void setCurrentFolderId(String folderId, boolean stackUse) {
    // Höhere Folder auf den Stack
    if (stackUse == true)
      folderStack.push(currentFolderId);

    currentFolderId = folderId;
    fetchFileData(currentFolderId);
  }

  private void setCurrentFolderId(String folderId) {
    setCurrentFolderId(folderId, true);
  }

  @Override
  public void onBackPressed() {

    try {

      // pop throws EmptyStackException once the first folder shown is reached, and the default
      // back action then runs.
      String folderId = folderStack.pop();
      setCurrentFolderId(folderId, false);

    } catch (EmptyStackException e) {
      super.onBackPressed();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.hoster_file_list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.hoster_file_list_update:
        // Passing true skips the cache and replaces the stored list for this folder.
        fetchFileData(currentFolderId, true);
        break;
      case R.id.hoster_file_list_create_folder:

        final EditText editText = new EditText(this);

        editText.setSingleLine(true);

        AlertDialog folderDialog = new AlertDialog.Builder(this).setTitle(R.string.create_folder)
            .setMessage(R.string.foldername).setView(editText).setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {

                final String text = editText.getText().toString();

                // An empty name closes the dialog without calling the hoster.
                if (text != null && !text.equals("")) {

                  progressThread(getResources().getString(R.string.folder_is_created), new Runnable() {
                    public void run() {
                      // The folder is created in whichever folder is current when the worker
                      // thread runs.
                      hosterAbstract.createFolder(text, currentFolderId);
                    }
                  }, getResources().getString(R.string.folder_created));
                }
              }
            }).create();
        folderDialog.show();
        break;
    }

    return true;

  }

  protected void fetchFileData(String folderId) {
    // A plain fetch uses the cached list when one exists.
    fetchFileData(folderId, false);
  }

  private void showProgressDialog(String message) {

    progressDialog.setMessage(message);
    // Shows the shared dialog created in onCreate; only one such dialog is ever shown through this
    // method.
    progressDialog.show();

  }

  private void cancelProgressDialog() {

    progressDialog.cancel();

  }

  /**
   * Runs the hoster call off the UI thread behind the progress dialog, then closes the dialog,
   * shows the toast and reloads the current folder from the hoster.
   */
  private void progressThread(final String message, final Runnable runnable, final String toastText) {

    showProgressDialog(message);

    Thread progressThread = new Thread(new Runnable() {
      public void run() {
        // The hoster call runs on this worker thread; the dialog, toast and reload follow only
        // after it returns.
        runnable.run();

        handler.post(new Runnable() {
          public void run() {
            cancelProgressDialog();

            Toast.makeText(HosterFileListActivity.this, toastText, Toast.LENGTH_SHORT).show();

            // Reloading with the update flag replaces the cached list, so the result of the action
            // shows.
            fetchFileData(currentFolderId, true);
          }
        });
      }
    });
    progressThread.setName("progressThread");
    progressThread.start();
  }

  protected void fetchFileData(final String folderId, final boolean isUpdate) {

    // Each fetch shows its own dialog and cancels it, so fetches that overlap leave none open.
    final ProgressDialog dialog = ProgressDialog.show(HosterFileListActivity.this, "", getResources()
        .getString(R.string.load_data), true);

    Runnable runnable = new Runnable() {
      public void run() {

        final HosterFileFolder fileFolder;

        // The cache is used only for plain fetches; refreshes and reloads after an action always
        // ask the hoster.
        if (isUpdate == false && cacheHosterFileFolder.containsKey(folderId)) {

          fileFolder = cacheHosterFileFolder.get(folderId);

        } else {
          // Hier die Dateiliste holen lassen wenn es nicht im Cache verfügbar
          // ist

          fileFolder = hosterAbstract.fetchHosterFileList(folderId);
          // A failed fetch is not cached, so the next visit to that folder asks the hoster again.
          if (fileFolder != null) {
            fileFolder.sortHosterFiles();
            fileFolder.sortHosterFolders();
            // The list is stored after sorting, so a cache hit is already in order.
            cacheHosterFileFolder.put(folderId, fileFolder);
          }
        }

        // Dateien und Ordner per Adapter in die ListView setzen
        handler.post(new Runnable() {
          public void run() {

            // This fetch's own dialog closes whether or not the listing arrived.
            dialog.cancel();

            // A failed fetch shows an error dialog and leaves the current list in place.
            if (fileFolder == null) {
              new AlertDialog.Builder(HosterFileListActivity.this).setTitle(R.string.error)
                  .setMessage(R.string.file_list_is_not_detected).setPositiveButton(android.R.string.ok, null).show();

            } else if (folderId.equals(currentFolderId))
              // A folder that was left meanwhile is not shown.
              setListAdapter(new FileListAdapter(HosterFileListActivity.this, fileFolder));

          }
        });

      }
    };

    Thread fetchFileDataThread = new Thread(runnable);
    fetchFileDataThread.setName("fetchFileDataThread");
    fetchFileDataThread.start();
  }

}
