/*
 * Shows a full-screen dialog for browsing folders beneath a fixed root directory and passes the
 * folder the user accepts to a callback. showChooser resolves the start folder, lists its
 * subfolders, builds the dialog through createBuilder and attaches the row-click, OK, show and key
 * handlers. Every way of moving around (tapping a row, the back button, the back key, creating a
 * folder) changes the shared currentPath and then calls updateList, which refreshes the list, the
 * path label and the back button. createBuilder assigns pathLabel, backButton and folderAdapter,
 * so updateList works only after showChooser has built a dialog.
 */
package app.folderchooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ScreenshotUtil;

import com.lanvitix.screenshotquick.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderChooser {

    /**
     * Called on each OK press, with currentPath as it stands at that moment.
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(String folderPath);
    }

    public final Context context;
    /**
     * Canonical upper bound for navigation. goUp and onBackKey stop once currentPath equals it,
     * and the path label shows only the part of currentPath after it.
     */
    public String rootPath = "";
    public String currentPath = "";
    public final OnFolderSelectedListener listener;
    /**
     * Applied to the chooser window and to the new-folder and error dialogs, so it must be set
     * before showChooser to take effect.
     */
    public int windowType;
    /**
     * This is the same list object given to folderAdapter. updateList therefore refills it in
     * place instead of replacing it. It stays null until showChooser runs.
     */
    public List<String> folderNames = null;
    public ArrayAdapter<String> folderAdapter = null;
    /**
     * Read only inside createBuilder, so a change affects only dialogs built afterwards.
     */
    public boolean showCreateButton = true;

    public ImageView backButton;
    public TextView pathLabel;


    /**
     * A null root falls back to the external storage directory.
     */
    public FolderChooser(Context context, String rootPath, OnFolderSelectedListener listener) {
        this.context = context;
        if (rootPath == null) {
            this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            this.rootPath = rootPath;
        }
        this.listener = listener;
        try {
            // Canonicalising makes the string equality and prefix checks against the canonical
            // currentPath line up. If it throws, rootPath keeps the uncanonicalised value.
            this.rootPath = new File(this.rootPath).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showChooser(String startPath) {
        File startFile = new File(startPath);
        // A missing or non-directory start path, or one outside rootPath, falls back to rootPath.
        // If canonicalisation then fails, no dialog is shown.
        if (!startFile.exists() || !startFile.isDirectory()) {
            startPath = rootPath;
        }
        try {
            currentPath = new File(startPath).getCanonicalPath();
        } catch (IOException e) {
            return;
        }
        // Path.startsWith compares whole name elements, so "/storage/emulated/01" is not treated
        // as being under "/storage/emulated/0".
        if (!new File(currentPath).toPath().startsWith(rootPath)) currentPath = rootPath;

        // The list stored here becomes the adapter's backing list inside createBuilder.
        folderNames = listSubfolders(currentPath);
        AlertDialog alertDialog = createBuilder(currentPath, folderNames,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row's folder name is appended to currentPath, moving one
                        // level down. The result is not re-canonicalised.
                        currentPath += "/" + ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
                        updateList();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onFolderSelected(currentPath);
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create();

        // The window type is applied before show(), because the window is displayed with whatever
        // type it has at that point.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setType(windowType);
        }
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Button and list styling waits for the show event, because getButton and getListView
        // return the built views only once the dialog exists.
        alertDialog.setOnShowListener(dialogInterface -> styleDialog(alertDialog, dialogInterface));
        alertDialog.setOnKeyListener((dialogInterface, i, keyEvent) -> onBackKey(dialogInterface, i, keyEvent));

        alertDialog.show();
    }

    public void setWindowType(int windowType) {
        this.windowType = windowType;
    }

    public void setShowCreateButton(boolean showCreateButton) {
        this.showCreateButton = showCreateButton;
    }

    /**
     * folderNames is cleared and refilled in place and the adapter is then notified. Replacing the
     * list object would leave the adapter showing the old contents.
     */
    public final void updateList() {
        folderNames.clear();
        List<String> folders = listSubfolders(currentPath);
        folderNames.addAll(folders);
        // With rootPath "/storage/emulated/0" and currentPath "/storage/emulated/0/Pictures", the
        // label reads "STORAGE/Pictures". This relies on currentPath starting with rootPath.
        pathLabel.setText("STORAGE" + currentPath.substring(rootPath.length()));
        folderAdapter.notifyDataSetChanged();
        // A half-transparent back button means the user is already at the root and cannot go
        // higher.
        if (currentPath.equals(rootPath)) {
            backButton.setAlpha(0.5f);
        } else {
            backButton.setAlpha(1.0f);
        }
    }

    /**
     * The currentPath parameter hides the field, so the initial label is built from the value
     * passed in. Each call replaces the pathLabel, backButton and folderAdapter fields.
     */
    public final AlertDialog.Builder createBuilder(final String currentPath, final List<String> folders, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FolderChooserDialogWidget);
        LinearLayout titleContainer = new LinearLayout(context);
        // Sizes are scaled by ScreenshotUtil.density and rounded to the nearest int by adding 0.5.
        // For example, 10 * 2.75 + 0.5 = 28.0 gives 28.
        titleContainer.setPadding((int) (ScreenshotUtil.density * 10 + 0.5F), (int) (ScreenshotUtil.density * 10 + 0.5F), (int) (ScreenshotUtil.density * 10 + 0.5F), 0);
        titleContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        titleContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView folderTitleLabel = new TextView(context);
        folderTitleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        folderTitleLabel.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        folderTitleLabel.setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogTitleAndDivider));
        folderTitleLabel.setGravity(Gravity.CENTER_VERTICAL);
        folderTitleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        folderTitleLabel.setText("Current folder : ");

        pathLabel = new TextView(context);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.START;
        pathLabel.setLayoutParams(labelParams);
        pathLabel.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        pathLabel.setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogTitleAndDivider));
        pathLabel.setTypeface(Typeface.DEFAULT_BOLD);
        pathLabel.setGravity(Gravity.CENTER_VERTICAL);
        pathLabel.setEllipsize(TextUtils.TruncateAt.START);
        pathLabel.setSelected(true);
        pathLabel.setSingleLine(true);
        // At the root, substring returns "", so the label reads just "STORAGE".
        pathLabel.setText("STORAGE" + currentPath.substring(rootPath.length()));

        titleLayout.addView(folderTitleLabel);
        titleLayout.addView(pathLabel);

        LinearLayout buttonsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(0, (int) (ScreenshotUtil.density * 5 + 0.5F), 0, (int) (ScreenshotUtil.density * 5 + 0.5F));
        buttonsLayout.setLayoutParams(rlp);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView addFolderButton = new ImageView(context);
        // This padding is in raw pixels and is not scaled by density.
        addFolderButton.setPadding(10, 0, 10, 0);
        addFolderButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_change_folder_buttons));
        addFolderButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vec_folder_new));
        // At density 3.0, the button measures 70*3+0.5 = 210.5 → 210 px wide and 35*3+0.5 = 105.5
        // → 105 px tall.
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams((int) (70 * ScreenshotUtil.density + 0.5F),
                (int) (35 * ScreenshotUtil.density + 0.5F));
        addParams.setMarginEnd((int) (30 * ScreenshotUtil.density + 0.5F));
        addFolderButton.setLayoutParams(addParams);
        addFolderButton.setOnClickListener(v -> showNewFolderDialog(v));
        // The new-folder button is removed from the layout rather than just hidden, so the back
        // button moves into its space.
        if (!showCreateButton) {
            addFolderButton.setVisibility(View.GONE);
        }

        backButton = new ImageView(context);
        backButton.setPadding(10, 10, 10, 10);
        backButton.setBackground(ContextCompat.getDrawable(context, R.drawable.background_change_folder_buttons));
        backButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vec_folder_back));
        ViewGroup.LayoutParams backParams = new ViewGroup.LayoutParams((int) (70 * ScreenshotUtil.density + 0.5F),
                (int) (35 * ScreenshotUtil.density + 0.5F));
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(v -> goUp(v));

        buttonsLayout.addView(addFolderButton);
        buttonsLayout.addView(backButton);

        View divider = new View(context);
        // The divider is 5 raw pixels high whatever the density.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        divider.setBackgroundColor(context.getResources().getColor(R.color.colorFolderChooserDialogTitleAndDivider));

        TextView pressOkTextView = new TextView(context);
        pressOkTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pressOkTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        pressOkTextView.setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogPressOkText));
        pressOkTextView.setGravity(Gravity.CENTER);
        pressOkTextView.setText("(Press 'OK' to select Current folder)");
        pressOkTextView.setTextSize(16);


        titleContainer.addView(titleLayout);
        titleContainer.addView(buttonsLayout);
        titleContainer.addView(divider);
        titleContainer.addView(pressOkTextView);

        builder.setCustomTitle(titleContainer);
        folderAdapter = createAdapter(folders);
        // Passing -1 leaves no row checked. A tap runs the row-click listener from showChooser,
        // which navigates instead of selecting.
        builder.setSingleChoiceItems(folderAdapter, -1, listener);
        // Because the dialog cannot be cancelled, it closes only through its buttons. At the root,
        // where onBackKey returns false, the back key does not dismiss it.
        builder.setCancelable(false);
        return builder;
    }

    public final ArrayAdapter<String> createAdapter(List<String> folders) {
        return new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, folders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    // Each row's height is reset to wrap its content, and it is kept to one line
                    // with no ellipsis. styleDialog later overrides these per row.
                    tv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                    tv.setSingleLine(true);
                }
                return v;
            }
        };
    }

    private void goUp(View view) {
        // At the root nothing happens, which keeps navigation at or below rootPath.
        if (!currentPath.equals(rootPath)) {
            ScreenshotUtil.logInfo(new File(currentPath).getParent());
            currentPath = new File(currentPath).getParent();
            updateList();
        }
    }

    private void showNewFolderDialog(View view) {
        EditText editText = new EditText(context);

        editText.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorFolderChooserDialogText)));
        editText.setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogText));
        // setMaxLines(1) limits how many lines the field shows, so the folder name can still
        // contain line breaks.
        editText.setMaxLines(1);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.FolderChooserDialogWidget)
                .setTitle("Enter folder name")
                .setView(editText)
                .setPositiveButton("OK", (dialog1, which) -> createFolder(editText, dialog1, which))
                .setNegativeButton("Cancel", null).create();

        // The prompt is shown only if it has a window to receive windowType. Otherwise the press
        // has no visible effect.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(windowType);
            dialog.show();
        }
    }

    private void createFolder(EditText editText, DialogInterface dialog1, int which) {
        String newFolderName = editText.getText().toString();
        // An empty name gives currentPath + "/", which File resolves to the current folder itself.
        // That folder exists, so createDirectory fails and the error dialog appears.
        String newFolderPath = currentPath + "/" + newFolderName;
        if (createDirectory(newFolderPath)) {
            // On success the chooser moves into the new folder, which starts out empty.
            currentPath = newFolderPath;
            updateList();
        } else {
            final AlertDialog errorDialog = new AlertDialog.Builder(context, R.style.FolderChooserDialogWidget)
                    .setTitle("Failed to create '" + newFolderName + "' folder!")
                    .setPositiveButton("OK", null).create();
            if (errorDialog != null && errorDialog.getWindow() != null) {
                errorDialog.getWindow().setType(windowType);
                errorDialog.show();
            }
        }
    }

    /**
     * Returns false when anything already exists at path, whether a folder or a file. Otherwise it
     * returns mkdir's result, and mkdir creates only the last path element, so the parent must
     * already exist.
     */
    public final boolean createDirectory(String path) {
        File newDir = new File(path);
        if (!newDir.exists()) {
            return newDir.mkdir();
        }
        return false;
    }

    public final List<String> listSubfolders(String path) {
        List<String> folders = new ArrayList<>();
        try {
            File directory = new File(path);
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                // If listFiles returns null, for example when the folder cannot be read, the loop
                // throws. The catch below then yields an empty list.
                for (File file : files) {
                    if (file.isDirectory()) {
                        folders.add(file.getName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Names are sorted by String.compareTo, which is case-sensitive, so "Zeta" comes before
        // "alpha".
        Collections.sort(folders, String::compareTo);
        return folders;
    }

    private void styleDialog(final AlertDialog dialog, final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogTitleAndDivider));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogTitleAndDivider));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
        ListView listView = ((AlertDialog) dialogInterface).getListView();
        // This wrapper forwards every call to the dialog's own adapter and restyles only the row
        // views it returns.
        final ListAdapter originalAdapter = listView.getAdapter();

        // Wraps the dialog's adapter so every row gets the chooser's styling
        listView.setAdapter(new ListAdapter() {
            @Override
            public int getCount() {
                return originalAdapter.getCount();
            }

            @Override
            public Object getItem(int id) {
                return originalAdapter.getItem(id);
            }

            @Override
            public long getItemId(int id) {
                return originalAdapter.getItemId(id);
            }

            @Override
            public int getItemViewType(int id) {
                return originalAdapter.getItemViewType(id);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast assumes every row view is a TextView, as the select_dialog_item rows
                // from createAdapter are.
                View v = originalAdapter.getView(position, convertView, parent);
                TextView textView = (TextView) v;
                // This fixes each row at 30 density-scaled pixels, overriding the wrap-content
                // height that createAdapter sets. Long names are cut at the start, so their ends
                // stay visible.
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30 * ScreenshotUtil.density + 0.5F)));
                textView.setTextColor(context.getResources().getColor(R.color.colorFolderChooserDialogText));
                textView.setTextSize(18);
                textView.setEllipsize(TextUtils.TruncateAt.START);
                textView.setSingleLine(true);
                return v;
            }

            @Override
            public int getViewTypeCount() {
                return originalAdapter.getViewTypeCount();
            }

            @Override
            public boolean hasStableIds() {
                return originalAdapter.hasStableIds();
            }

            @Override
            public boolean isEmpty() {
                return originalAdapter.isEmpty();
            }

            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                // Forwarding observer registration lets folderAdapter's change notifications from
                // updateList reach the list view through the wrapper.
                originalAdapter.registerDataSetObserver(dataSetObserver);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                originalAdapter.unregisterDataSetObserver(dataSetObserver);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return originalAdapter.areAllItemsEnabled();
            }

            @Override
            public boolean isEnabled(int i) {
                return originalAdapter.isEnabled(i);
            }
        });
    }

    private boolean onBackKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Only the key-down event of the back key is handled. The matching key-up and all other
        // keys fall through to default handling.
        if (i != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // At the root, false is returned so the default handling runs; a non-cancelable dialog
        // stays open.
        if (currentPath.equals(rootPath)) {
            return false;
        }
        currentPath = new File(currentPath).getParent();
        updateList();
        // Returning true consumes the key press, so moving up one folder is its only effect.
        return true;
    }
}
