/*
 * Shows one folder of a hoster account as a list and lets the user open subfolders, select entries
 * and run file actions against the hoster. A stack of {folderId, folderName} pairs holds the
 * browse path. Its top decides which folder fetchList loads, what buildPathText prints and where
 * new folders are created. Hoster calls run on new threads, and their results come back through a
 * Handler, so the item cache, adapter and progress/data layouts are changed on the thread that
 * created the fragment. Items are cached per folder ID and carry their own selection state, which
 * the copy, export, move and delete actions read through the adapter.
 */
package de.fenlavio.sharedownloader.gui.filelist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import de.fenlavio.sharedownloader.MainApplication;
import de.fenlavio.sharedownloader.R;
import de.fenlavio.sharedownloader.account.Account;
import de.fenlavio.sharedownloader.gui.hoster.HosterActivity;
import de.fenlavio.sharedownloader.hoster.HosterAbstract;
import de.fenlavio.sharedownloader.hoster.HosterFile;
import de.fenlavio.sharedownloader.hoster.HosterFileFolder;
import de.fenlavio.sharedownloader.hoster.HosterFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * The hosting activity must be a HosterActivity, since onCreateView casts getActivity() to it.
 */
public class HosterFileOverallView extends SherlockListFragment implements View.OnClickListener {
   private View view;

   /**
    * Chosen in onActivityCreated. Every fetch, move, delete, rename and create call goes through
    * it from a worker thread.
    */
   private HosterAbstract hosterAbstract;
   private HosterActivity hosterActivity;
   private MainApplication mainApplication;
   private LinearLayout progressLayout;
   private LinearLayout dataLayout;
   private Button btnMultipleChoice;
   private TextView txtPath;

   /**
    * While true, clicks toggle any number of items and an action mode is open. While false,
    * lastClickPosition tracks the one row kept selected by a click.
    */
   private boolean isMultipleChoice = false;
   /**
    * -1 means no remembered row. It is reset to -1 whenever a list is shown, because a position
    * from one folder's list means nothing in another.
    */
   private int lastClickPosition = -1;
   /**
    * Created with the fragment, so posted runnables run on the thread that built the fragment.
    * Worker threads hand all UI work back through it.
    */
   private Handler handler = new Handler();

   // Liste des Ordnerpfades
   private Stack<String[]> folderStack;

   /**
    * Folder ID to item list. A folder is fetched again only on a forced reload or while it is not
    * yet cached, so returning to a folder reuses its items and their selection flags.
    */
   private HashMap<String, ArrayList<HosterFileOverallViewItem>> itemCache = new HashMap<String, ArrayList<HosterFileOverallViewItem>>();

   /**
    * Sort applied by sortItems to every cached list. It survives folder changes because each list
    * is sorted again when shown.
    */
   private int sortType = HosterFileOverallViewSort.SORT_NAME;
   private boolean sortAsc = true;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The stack starts with one root entry with ID "0", so the path text starts with "root/" and
      // onBackPressed never pops it.
      super.onCreate(savedInstanceState);
      // Liste mit Root befuellen
      folderStack = new Stack<String[]>();
      // ("ordnerId","ordnerName")
      folderStack.push(new String[] { "0", "root" });
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Only looks up views and the activity here. The list itself is filled from
      // onActivityCreated, once the ListView exists.
      view = inflater.inflate(R.layout.hoster_file_overall_view, container, false);
      hosterActivity = (HosterActivity) getActivity();
      mainApplication = (MainApplication) hosterActivity.getApplicationContext();
      progressLayout = (LinearLayout) view.findViewById(R.id.hoster_file_overall_view_progresslayout);
      dataLayout = (LinearLayout) view.findViewById(R.id.hoster_file_overall_view_datalayout);
      btnMultipleChoice = (Button) view.findViewById(R.id.btn_hoster_file_overall_view_multi_select);
      txtPath = (TextView) view.findViewById(R.id.txt_hoster_file_overall_view_path);

      btnMultipleChoice.setOnClickListener(this);

      // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
      // fragment.
      setHasOptionsMenu(true);

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // An accountId extra above 0 always picks the hoster, replacing one already set. Without it,
      // a hoster kept from an earlier call is reused, and the active account is used only when
      // none is set. Then the rows are registered for the context menu and the folder on top of
      // the stack is loaded.
      super.onActivityCreated(savedInstanceState);
      // Hoster zum uebergebenen oder aktiven Account holen
      Intent intent = hosterActivity.getIntent();
      if (intent.getExtras() != null && intent.getExtras().getLong("accountId") > 0) {
         Account account = mainApplication.getAccountController().getAccountById(intent.getExtras().getLong("accountId"));
         hosterAbstract = mainApplication.getHosterController().getHoster(account);
      } else if (hosterAbstract == null) {
         Account account = mainApplication.getAktiveAccount();
         hosterAbstract = mainApplication.getHosterController().getHoster(account);
      }
      
      // ContexMenu registrieren
      registerForContextMenu(getListView());
      // Dateiliste befuellen
      fetchList(folderStack.lastElement()[0]);
   }
   
   /**
    * Uses the cached list when the folder was loaded before.
    */
   private void fetchList(String folderId) {
	   fetchList(folderId, false);
   }

   /**
    * Hides the list behind the progress layout and refreshes the path text. Then it shows the
    * folder from itemCache at once, or loads it on a new thread when forceUpdate is set or the
    * folder is not cached. Both ways end alike: an adapter over the cached list, sortItems, the
    * data layout shown and lastClickPosition reset.
    */
   private void fetchList(final String folderId, final boolean forceUpdate) {
      progressLayout.setVisibility(View.VISIBLE);
      dataLayout.setVisibility(View.GONE);
      // Callers push or pop the stack before calling, so the path already names the folder being
      // loaded.
      buildPathText();

      Runnable runnable = new Runnable() {
         public void run() {
            // Dateiliste vom aktiven Hoster holen
            HosterFileFolder fileFolder = hosterAbstract.fetchHosterFileList(folderId);
            // A null result counts as an empty folder, so an empty list is cached and shown
            // instead of the progress layout staying up.
            if (fileFolder == null) {
               fileFolder = new HosterFileFolder();
            }

            // Folders are added before files. This is the order the list has before sortItems runs
            // on it.
            final ArrayList<HosterFileOverallViewItem> items = new ArrayList<HosterFileOverallViewItem>();

            // Ordnerliste anfügen
            for (HosterFolder folder : fileFolder.getHosterFolders()) {
               items.add(new HosterFileOverallViewItem(folder));
            }

            // Dateiliste anfügen
            for (HosterFile file : fileFolder.getHosterFiles()) {
               items.add(new HosterFileOverallViewItem(file));
            }
            
            // The cache and the adapter are set through the handler because this runnable runs on
            // the fetch thread. The handler belongs to the thread that created the fragment, so
            // the cache, list and layout changes happen there.
            handler.post(new Runnable() {
               public void run() {
                  // Liste cachen
                  itemCache.put(folderId, items);

                  // A folder that the user has left meanwhile is cached but not shown.
                  if (!folderId.equals(folderStack.lastElement()[0])) {
                     // Example: the user opens folder A and presses back before A arrives. Root is
                     // on top again, so A's items are cached for later but the root list stays on
                     // screen.
                     return;
                  }

                  // ArrayAdapter setzen
                  setListAdapter(new HosterFileOverallViewAdapter(hosterActivity, itemCache.get(folderId)));

                  // Element sortieren
                  sortItems();

                  // Animation beenden
                  progressLayout.setVisibility(View.GONE);
                  dataLayout.setVisibility(View.VISIBLE);

                  // Positions in the new list don't match the old one, so no earlier click is
                  // kept.
                  lastClickPosition = -1;
               }
            });
         }
      };
      
      // Cache hit: the same steps as the posted runnable, run directly on the calling thread
      // without a fetch.
      if (!forceUpdate && itemCache.containsKey(folderId)) {
    	  // Daten sind schon im Cache
    	  
          // ArrayAdapter setzen
          setListAdapter(new HosterFileOverallViewAdapter(hosterActivity, itemCache.get(folderId)));

          // Element sortieren
          sortItems();

          // Animation beenden
          progressLayout.setVisibility(View.GONE);
          dataLayout.setVisibility(View.VISIBLE);

          lastClickPosition = -1;
      } else {
    	  // Daten sind nicht im Cache
          Thread fetchListThread = new Thread(runnable);
          // One new thread per uncached fetch. Two quick fetches can both finish, and each caches
          // its own folder.
          fetchListThread.setName("fetchListThread");
          fetchListThread.start();
      }
   }

   /**
    * A folder click outside multiple choice opens that folder. Any other click toggles the clicked
    * row. In multiple choice, other rows keep their state, and folders are toggled too. In single
    * mode, a different earlier row is deselected first. Clicking the same row twice turns it off,
    * while lastClickPosition keeps pointing at it.
    */
   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      HosterFileOverallViewItem item = adapter.getItem(position);

      // Typ 2 = Ordner
      if (!isMultipleChoice && item.getType() == 2) {
         // Wenn kein Multiple-Choice Modus und ein Ordner wurde angeklickt
         if (lastClickPosition > -1) {
            // The row lives in the cache, so it would still show as selected when the user comes
            // back to this folder.
            adapter.getItem(lastClickPosition).setSelected(false);
            lastClickPosition = -1;
         }

         // Den Pfad anfuegen
         folderStack.push(new String[] { item.getFileId(), item.getFilename() });

         // und entsprechende Dateiliste laden
         fetchList(item.getFileId());

      } else {
         // Wenn nicht in Multiple-Choice Modus
         if (!isMultipleChoice && lastClickPosition >= 0 && lastClickPosition != position) {
            // Letzten gedrueckten Eintrag entfernen
            adapter.getItem(lastClickPosition).setSelected(false);
         }

         // Das Element wurde angeklickt
         lastClickPosition = position;
         // Eintrag auf selected setzen
         adapter.getItem(position).toggleSelect();
         // DatenSet hat sich geaendert
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.hoster_file_overall_view_menu, menu);
   }

   /**
    * The toast reports the state after the toggle.
    */
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_hoster_file_overall_view_multi_select:
         toggleMultipleChoice();
         
         if (isMultipleChoice) {
            Toast.makeText(hosterActivity, R.string.multiple_selection_enabled,
                  Toast.LENGTH_SHORT).show();
         } else {
            Toast.makeText(hosterActivity, R.string.multiple_selection_disabled,
                  Toast.LENGTH_SHORT).show();
         }
         break;
      }
   }

   /**
    * Off: black button text, every row of the shown list deselected, lastClickPosition cleared and
    * the action mode finished. The flag is cleared before finish(), so onDestroyActionMode sees it
    * off and does not toggle again. On: orange text and a new action mode whose callback reports
    * back to this fragment.
    */
   private void toggleMultipleChoice() {
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      if (isMultipleChoice) {
         // MultipleChoice wurde deaktiviert.

         // Multiple-Choice Status in Layout darstellen (Schwarz)
         btnMultipleChoice.setTextColor(Color.BLACK);
         isMultipleChoice = false;

         // Alle selectierte Eintraege deselecten
         int c = adapter.getCount();
         // Only rows of the list now shown are cleared. Other cached folders keep their flags.
         for (int i = 0; i < c; i++) {
            adapter.getItem(i).setSelected(false);
         }
         lastClickPosition = -1;
         adapter.notifyDataSetChanged();
         
         // ActionMode beenden
         if (actionMode != null) {
            actionMode.finish();
         }
         // Cleared in both cases, so a later toggle never calls finish() on an old mode.
         actionMode = null;
      } else {
         // MultipleChoice wurde aktiviert.

         // Multiple-Choice Status in Layout darstellen (Orange)
         btnMultipleChoice.setTextColor(Color.rgb(255, 128, 0));
         // The flag is set before startActionMode, so callbacks raised while the mode starts
         // already see multiple choice on.
         isMultipleChoice = true;
         
         // ActionMode starten
         actionMode = getSherlockActivity().startActionMode(
               new ActionModeCallback(this));
         Toast.makeText(hosterActivity, R.string.multiple_selection_enabled,
                  Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * Non-null only while the multiple-choice action mode is open.
    */
   private ActionMode actionMode;
   
   /**
    * A static class, so it holds no hidden outer instance. The fragment it reports to is passed in
    * and kept explicitly.
    */
   protected static class ActionModeCallback implements ActionMode.Callback {
      
      private HosterFileOverallView hfov;
      
      public ActionModeCallback(HosterFileOverallView hfov) {
         this.hfov = hfov;
      }
      
      public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
         mode.getMenuInflater().inflate(R.menu.hoster_file_action_menu, menu);
         return true;
      }

      public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
         // false tells the action mode nothing in the menu was changed.
         return false;
      }

      public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
         // Each action reads the selection before returning. Delete and move copy the selected
         // items into their own lists, and copy and export build their text at once. So the toggle
         // that follows, which clears every selection, does not change what they act on. Any item,
         // even one not listed, ends multiple choice.
         switch (item.getItemId()) {
         case R.id.delete:
            hfov.deleteFiles();
            break;
         case R.id.copy_url:
            hfov.copyUrl();
            break;
         case R.id.move:
            hfov.moveFiles();
            break;
         case R.id.export_url:
            hfov.exportUrls();
            break;
         }
         hfov.toggleMultipleChoice();
         return true;
      }

      public void onDestroyActionMode(ActionMode mode) {
         // Only a mode closed by the user still has multiple choice on; toggleMultipleChoice
         // turns it off before it finishes the mode, and must not be turned on again here. The
         // field is cleared first, so the toggle that follows does not call finish() on the
         // mode that is already being destroyed.
         if (hfov.isMultipleChoice) {
            hfov.actionMode = null;
            hfov.toggleMultipleChoice();
         }
      }
   };

   // Falls nötig zurück navigieren
   public boolean onBackPressed() {
      boolean result = true;
      if (folderStack.size() < 2) {
         // Kein Zurückgehen möglich
         result = true;
      } else {
         folderStack.pop();
         fetchList((folderStack.lastElement())[0]);
         result = false;
      }
      return result;
   }

   // Pfad erstellen und TextView setzen
   public void buildPathText() {
      String path = "";
      int c =  folderStack.size();
      for (int i = 0; i < c; i++) {
         path = path + folderStack.get(i)[1] + "/";
      }

      txtPath.setText(path);
   }

   /**
    * Splits the selection into files and folders, shows a wait dialog, and fetches the hoster's
    * folder tree on a new thread. It then offers the tree's titles in a spinner. OK moves both
    * lists into the chosen folder through progressThread, which then reloads the folder on top of
    * the stack.
    */
   private void moveFiles() {
      final ProgressDialog progressDialog = ProgressDialog.show(hosterActivity, "",
            getResources().getString(R.string.please_wait));
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      
      // Type 1 goes to files and every other type to folders.
      final ArrayList<HosterFile> files = new ArrayList<HosterFile>();
      final ArrayList<HosterFolder> folders = new ArrayList<HosterFolder>();
      int c = adapter.getCount();
      for (int i = 0; i < c; i++) {
         if (adapter.getItem(i).isSelected()) {
            // Typ 1 = Datei
            if (adapter.getItem(i).getType() == 1) {
               files.add(adapter.getItem(i).getHosterFile());
            } else {
               folders.add(adapter.getItem(i).getHosterFolder());
            }
         }
      }
      
      Thread moveThread = new Thread(new Runnable() {
         public void run() {
            final HosterFolder[] folder = hosterAbstract.fetchFolderTree();
            
            handler.post(new Runnable() {
               public void run() {
                  if (folder != null) {
                     // Liste auf dem die Ordner angezeigt werden
                     String[] folderName = new String[folder.length];
                     for (int i = 0, c = folder.length; i < c; i++) {
                        folderName[i] = folder[i].getTitle();
                     }

                     final Spinner spinner = new Spinner(hosterActivity);
                     ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(hosterActivity,
                           android.R.layout.simple_spinner_item, folderName);
                     adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                     spinner.setAdapter(adapterSpinner);

                     new AlertDialog.Builder(hosterActivity).setTitle(R.string.move)
                        .setMessage(R.string.move_in_).setView(spinner)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                              final HosterFolder folderObj = folder[spinner.getSelectedItemPosition()];

                              progressThread(new Runnable() {
                                 public void run() {
                                   // An empty list skips its call, so selecting only folders makes
                                   // a single moveFolder call.
                                   if (files.size() > 0) {
                                      hosterAbstract.moveFile(files, folderObj.getId());
                                   }
                                   if (folders.size() > 0) {
                                      hosterAbstract.moveFolder(folders, folderObj.getId());
                                   }
                                 }
                              }, getResources().getString(R.string.data_has_been_moved), true);
                           }
                     }).show();
                     // The wait dialog closes once the choice dialog is up, or before the failure
                     // toast below.
                     progressDialog.cancel();
                  } else {
                     progressDialog.cancel();
                     Toast.makeText(hosterActivity, R.string.folder_could_not_be_loaded,
                           Toast.LENGTH_SHORT).show();
                  }
               }
            });
         }
      });
      moveThread.setName("moveThread");
      moveThread.start();
   }

   /**
    * The selection is read before the confirm dialog, so the lists stay fixed even when multiple
    * choice is cleared right after. On OK, both deletes run in one worker, and the shown folder is
    * then reloaded from the hoster.
    */
   private void deleteFiles() {
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      
      final ArrayList<HosterFile> files = new ArrayList<HosterFile>();
      final ArrayList<HosterFolder> folders = new ArrayList<HosterFolder>();
      int c = adapter.getCount();
      for (int i = 0; i < c; i++) {
         if (adapter.getItem(i).isSelected()) {
            // Typ 1 = Datei
            if (adapter.getItem(i).getType() == 1) {
               files.add(adapter.getItem(i).getHosterFile());
            } else {
               folders.add(adapter.getItem(i).getHosterFolder());
            }
         }
      }
      new AlertDialog.Builder(hosterActivity).setTitle(R.string.delete)
            .setMessage(R.string.hoster_file_overall_view_context_delete_message)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  progressThread(new Runnable() {
                     public void run() {
                        if (files.size() > 0) {
                           hosterAbstract.deleteFile(files);
                        }
                        if (folders.size() > 0) {
                           hosterAbstract.deleteFolder(folders);
                        }
                     }
                  }, getResources().getString(R.string.was_deleted), true);
               }
      }).show();
   }
   
   /**
    * Lists one URL per line for the selected rows, skipping null or empty URLs, in an editable
    * text field. The copy button copies the text as edited, with its trailing newline, unlike
    * copyUrl, which trims.
    */
   private void exportUrls() {
      AlertDialog.Builder builderExportList = new AlertDialog.Builder(hosterActivity);
      View exportListView = hosterActivity.getLayoutInflater()
            .inflate(R.layout.hoster_file_overall_view_export_list_dialog, null);
      final EditText editTextExportList = (EditText) exportListView
            .findViewById(R.id.txt_hoster_file_overall_view_export_list_dialog_text);
      Button btnExportList = (Button) exportListView
            .findViewById(R.id.btn_hoster_file_overall_view_export_list_dialog_copy);

      ArrayList<HosterFileOverallViewItem> itemExLists = getSelectedItems();
      String copyUrlList = "";
      for (HosterFileOverallViewItem itemExList : itemExLists) {
         if (itemExList.getUrl() != null && itemExList.getUrl().length() > 0) {
            copyUrlList += itemExList.getUrl() + "\n";
         }
      }
      editTextExportList.setText(copyUrlList);

      btnExportList.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            ClipboardManager clipboardManager = (ClipboardManager) hosterActivity
                  .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(editTextExportList.getText().toString());
            Toast.makeText(hosterActivity, R.string.list_copied,
                  Toast.LENGTH_SHORT).show();
         }
      });

      builderExportList.setTitle(R.string.export_list).setView(exportListView)
            .setPositiveButton(android.R.string.ok, null).show();
   }
   
   /**
    * The long-pressed row is selected first, with the same single-selection rule as
    * onListItemClick, so actions that read getSelectedItems include it. setSelected(true) is used
    * rather than a toggle, so a row that was already selected stays selected. In multiple choice
    * the row joins the existing selection.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();

      if (!isMultipleChoice && lastClickPosition >= 0 && lastClickPosition != info.position) {
         // Letzten gedrueckten Eintrag entfernen
         adapter.getItem(lastClickPosition).setSelected(false);
      }
      
      // Das Element wurde angeklickt
      lastClickPosition = info.position;

      adapter.getItem(info.position).setSelected(true);
      adapter.notifyDataSetChanged();

      switch (item.getItemId()) {
      case R.id.hoster_file_overall_view_context_download:
         // Download
         if (!isMultipleChoice) {
            ArrayList<HosterFileOverallViewItem> selectedItems = getSelectedItems();
            if (selectedItems.size() > 0) {
               Bundle bundle = new Bundle();
               bundle.putString("fileId", selectedItems.get(0).getUrl());

               hosterActivity.switchTabBundle(HosterActivity.TAB_TAG_DOWNLOAD, bundle);

               if (lastClickPosition > -1) {
                  adapter.getItem(lastClickPosition).setSelected(false);
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      case R.id.hoster_file_overall_view_context_url:
         // URL Kopieren
         copyUrl();
         break;
      case R.id.hoster_file_overall_view_context_move:
         // Datei verschieben
         moveFiles();
         break;
      case R.id.hoster_file_overall_view_context_rename:
         // Rename acts on one row only, so it is refused in multiple choice. onCreateContextMenu
         // also disables it there.
         if (isMultipleChoice) {
            Toast.makeText(hosterActivity,
                  R.string.this_feature_is_not_available_in_the_edit_mode,
                  Toast.LENGTH_SHORT).show();
            break;
         }
         
         // Umbenennen
         AlertDialog.Builder builderRename = new AlertDialog.Builder(hosterActivity);
         // The item is kept as the tag and read back on OK, so the rename hits the pressed row
         // even if the list is re-sorted while the dialog is open.
         final EditText editTextRenane = new EditText(hosterActivity);
         editTextRenane.setText(adapter.getItem(info.position).getFilename());
         editTextRenane.setTag(adapter.getItem(info.position));

         builderRename.setTitle(R.string.rename).setMessage(R.string.name_)
               .setView(editTextRenane)
               .setCancelable(true)
               .setNegativeButton(android.R.string.cancel, null)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     final String text = editTextRenane.getText().toString();
                     // Names made only of spaces are refused, but a name that passes is sent
                     // untrimmed.
                     if (text != null && text.trim().length() > 0) {
                        final HosterFileOverallViewItem item = (HosterFileOverallViewItem) editTextRenane.getTag();
                        progressThread(new Runnable() {
                           public void run() {
                              // Typ 1 = Datei
                              if (item.getType() == 1) {
                                 hosterAbstract.renameFile(item.getHosterFile(), text);
                              } else {
                                 hosterAbstract.renameFolder(item.getHosterFolder(), text);
                              }
                           }
                        }, getResources().getString(R.string.file___folder_has_been_renamed),
                           true);
                     } else {
                        Toast.makeText(hosterActivity,
                              getResources().getString(R.string.no_name_is_given),
                              Toast.LENGTH_SHORT).show();
                     }
                  }
               }).show();
         break;
      case R.id.hoster_file_overall_view_context_delete:
         // Loeschen
         deleteFiles();
         break;
      case R.id.hoster_file_overall_view_context_export_list:
         // Liste exportieren
         exportUrls();
         break;
      }
      return true;
   }

   /**
    * Joins the non-empty URLs of the selected rows with newlines and trims the result. Example:
    * URLs a and b give "a\nb". When no selected row has a URL, the clipboard is left alone and a
    * failure toast is shown.
    */
   private void copyUrl() {
      ClipboardManager clipboardManager = (ClipboardManager) hosterActivity
            .getSystemService(Context.CLIPBOARD_SERVICE);
      ArrayList<HosterFileOverallViewItem> selectedItems = getSelectedItems();
      String copyUrl = "";
      for (HosterFileOverallViewItem selectedItem : selectedItems) {
         if (selectedItem.getUrl() != null && selectedItem.getUrl().length() > 0) {
            copyUrl += selectedItem.getUrl() + "\n";
         }
      }
      if (copyUrl.length() > 0) {
         clipboardManager.setText(copyUrl.trim());
         Toast.makeText(hosterActivity, R.string.urls_copied, Toast.LENGTH_SHORT).show();
      } else {
         Toast.makeText(hosterActivity, R.string.urls_could_not_be_copied, Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      android.view.MenuInflater inflater = hosterActivity.getMenuInflater();
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      // Pruefen ob der Satz ein Ordner ist (Typ 2) oder mehrere Eintraege (Multiple-Choice)
      inflater.inflate(R.menu.hoster_file_overall_view_context, menu);
      // Download is off for folder rows and in multiple choice. Rename is off in multiple choice.
      if (isMultipleChoice || adapter.getItem((int) info.id).getType() == 2) {
         menu.findItem(R.id.hoster_file_overall_view_context_download).setEnabled(false);
      }

      if (isMultipleChoice) {
         menu.findItem(R.id.hoster_file_overall_view_context_rename).setEnabled(false);
      }
   }

   @Override
   public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
      // Update reloads the folder on top of the stack from the hoster, bypassing and then
      // replacing its cache entry.
      switch (item.getItemId()) {
      case R.id.hoster_file_overall_view_menu_create_folder:
         createFolderDialog();
         break;
      case R.id.hoster_file_overall_view_menu_multi_select:
         toggleMultipleChoice();
         break;
      case R.id.hoster_file_overall_view_menu_update:
         fetchList(folderStack.lastElement()[0], true);
         break;
      case R.id.hoster_file_overall_view_menu_sort:
         createSortDialog();
         break;
      }
      return true;
   }

   /**
    * The dialog always opens with the first entry checked, not the current sort. Descending is the
    * neutral button and ascending the positive one. Both pass the checked position to setSort.
    */
   private void createSortDialog() {
      new AlertDialog.Builder(hosterActivity).setTitle(R.string.sort).
         setSingleChoiceItems(R.array.hoster_file_overall_view_sort_list, 0, null)
         .setNeutralButton(R.string.sort_descending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
               setSort(false, pos);
            }
         }).setPositiveButton(R.string.sort_ascending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
               setSort(true, pos);
            }
         }).show();
      }

   /**
    * Maps the position to a sort type by comparing the array's text with the sort_* strings, so
    * those array entries must equal them. Text that matches none keeps the old sortType but still
    * applies the new direction and sorts.
    */
   private void setSort(boolean asc, int pos) {
      String[] array = getResources().getStringArray(R.array.hoster_file_overall_view_sort_list);
      String type = array[pos];
      Resources r = getResources();
      
      if (type.equals(r.getString(R.string.sort_name))) {
         sortType = HosterFileOverallViewSort.SORT_NAME;
      } else if (type.equals(r.getString(R.string.sort_date))) {
         sortType = HosterFileOverallViewSort.SORT_DATE;
      } else if (type.equals(r.getString(R.string.sort_size))) {
         sortType = HosterFileOverallViewSort.SORT_SIZE;
      } else if (type.equals(r.getString(R.string.sort_ddls))) {
         sortType = HosterFileOverallViewSort.SORT_DDL;
      }
      
      sortAsc = asc;
      
      sortItems();
   }
   
   /**
    * Sorts every cached list, not just the shown one, so a folder taken from the cache is already
    * in the current order. Then it refreshes the shown adapter, which must already be set.
    */
   private void sortItems() {
      for (ArrayList<HosterFileOverallViewItem> item : itemCache.values()) {
         HosterFileOverallViewSort.sort(item, sortAsc, sortType);
      }
      ((HosterFileOverallViewAdapter) getListAdapter()).notifyDataSetChanged();
   }

   /**
    * The name is trimmed, and an empty one is refused with a toast. The parent ID is read from the
    * stack top when the worker thread runs. When the worker ends, progressThread reloads that
    * folder.
    */
   private void createFolderDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(hosterActivity);
      final EditText editText = new EditText(hosterActivity);
      editText.setSingleLine(true);

      builder.setTitle(R.string.create_folders).setMessage(R.string.foldername)
            .setView(editText).setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  final String text = editText.getText().toString().trim();
                  if (text.length() == 0) {
                     Toast.makeText(hosterActivity, R.string.no_name_is_given,
                           Toast.LENGTH_SHORT).show();
                  } else {
                     progressThread(new Runnable() {
                        public void run() {
                           hosterAbstract.createFolder(text, folderStack.lastElement()[0]);
                        }
                     }, getResources().getString(R.string.folder_created), true);
                  }
               }
      }).show();
   }

   /**
    * Selected rows of the shown adapter, in list order. The list is empty when nothing is
    * selected.
    */
   private ArrayList<HosterFileOverallViewItem> getSelectedItems() {
      HosterFileOverallViewAdapter adapter = (HosterFileOverallViewAdapter) getListAdapter();
      ArrayList<HosterFileOverallViewItem> item = new ArrayList<HosterFileOverallViewItem>();

      int c = adapter.getCount();
      for (int i = 0; i < c; i++) {
         if (adapter.getItem(i).isSelected()) {
            item.add(adapter.getItem(i));
         }
      }
      return item;
   }

   /**
    * Covers the list with the progress layout while a hoster call runs. progressStop reverses it.
    */
   private void progressStart() {
      progressLayout.setVisibility(View.VISIBLE);
      dataLayout.setVisibility(View.GONE);
   }

   private void progressStop() {
      progressLayout.setVisibility(View.GONE);
      dataLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Runs runnable on a new thread behind the progress layout. When runnable returns, the
    * handler's thread hides the layout, reloads the top folder past the cache when fetchList is
    * true, and shows ToastText unless it is null. The runnable's outcome is not checked, so the
    * toast appears whenever run() returns.
    */
   private void progressThread(final Runnable runnable, final String ToastText,
         final boolean fetchList) {
      
      progressStart();
      
      Thread progressThread = new Thread(new Runnable() {
         public void run() {
            runnable.run();
            
            handler.post(new Runnable() {
               public void run() {
                  progressStop();

                  if (fetchList) {
                     // The stack top is read at post time, so the folder shown then is the one
                     // reloaded.
                     fetchList(folderStack.lastElement()[0], true);
                  }
                  
                  if (ToastText != null) {
                     Toast.makeText(hosterActivity, ToastText, Toast.LENGTH_SHORT).show();
                  }
               }
            });
         }
      });
      progressThread.setName("progressThread");
      progressThread.start();
   }
}
