/*
 * Lists one folder at a time into two parallel lists: entries holds the File objects and labels
 * holds the text the adapter shows, so a list position indexes both. show builds the view tree,
 * fills it and creates the dialog, and fill rebuilds both lists for the current folder each time
 * onEntry steps into a directory. The static lastFolder carries the folder last stepped into
 * across instances, so a new chooser reopens there. Every image-control callback ends in result,
 * which closes the dialog only when the listener answered true.
 */
package com.alvario.easyview.other;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.easyview.ezview.ImageFitMode;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks a font file (ffFont) or a background image (ffImage) from local storage. A tap on a
 * folder opens it, ".." goes up, a tap on a file hands its path to the listener. In image mode
 * the dialog also offers the background settings: fit mode, transparency, grey scale, the
 * built-in presets and clear. A listener returning true closes the dialog.
 */
public class FileChooserDialog
{
    /**
     * ffFont makes accepts use FONT_EXTENSIONS and ffImage IMAGE_EXTENSIONS; ffImage also adds the
     * image controls in show and picks the other dialog title.
     */
    public enum FileFilter {
        ffFont,
        ffImage
    }

    /**
     * Each boolean callback returns whether the dialog should close; onDismiss runs on every
     * close, the Close button included.
     */
    public interface Listener {
        boolean onFileSelected(FileChooserDialog dialog, String fileName);
        void onDismiss(FileChooserDialog dialog);
        boolean onImageModeChanged(FileChooserDialog dialog, ImageFitMode mode);
        boolean onClear(FileChooserDialog dialog);
        boolean onAlphaChanged(FileChooserDialog dialog, int alpha);
        boolean onGrayscaleChanged(FileChooserDialog dialog, boolean grayscale);
        boolean onPresetSelected(FileChooserDialog dialog, int drawableRes);
    }

    private static final String[] FONT_EXTENSIONS = {".ttf", ".otf", ".ttc"};
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    /** The built-in background images. */
    private static final int[] PRESETS = {R.drawable.back_paper, R.drawable.back_dark};

    /** The folder shown last, kept while the process lives. */
    private static String lastFolder = null;

    private final Context context;
    private final FileFilter filter;
    private final Listener listener;
    private final List<File> entries = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private File folder;
    private AlertDialog dialog = null;

    public FileChooserDialog(Context context, FileFilter filter, Listener listener)
    {
        this.context = context;
        this.filter = filter;
        this.listener = listener;
        // If lastFolder is unset or no longer a directory, the chooser falls back to external
        // storage, and if that is not a directory either, to the file-system root.
        File start = lastFolder != null ? new File(lastFolder) : Environment.getExternalStorageDirectory();
        folder = start != null && start.isDirectory() ? start : new File("/");
    }

    private boolean accepts(File f)
    {
        // Hidden entries are skipped, folders included; any other folder is listed whatever its
        // name, so the user can walk into it.
        if (f.isHidden()) return false;
        if (f.isDirectory()) return true;
        // Lower-cased with Locale.ROOT so that "PHOTO.JPG" matches ".jpg" whatever the device
        // language.
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : filter == FileFilter.ffFont ? FONT_EXTENSIONS : IMAGE_EXTENSIONS) {
            if (name.endsWith(ext)) return true;
        }
        return false;
    }

    private void fill()
    {
        entries.clear();
        labels.clear();
        // The parent comes first as "..", so position 0 climbs up; at the root getParentFile is
        // null and no ".." row appears.
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            labels.add("..");
        }
        // listFiles gives null for a folder it cannot read, which then shows only "..".
        File[] files = folder.listFiles();
        if (files != null) {
            // Folders sort before files, then each group by name ignoring case: "b.ttf", "Fonts",
            // "a.TTF" become "Fonts/", "a.TTF", "b.ttf".
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (!accepts(f)) continue;
                entries.add(f);
                labels.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        // fill needs pathView, so show creates it before the first fill; the adapter check covers
        // a fill that runs before the adapter exists.
        pathView.setText(folder.getAbsolutePath());
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void onEntry(int position)
    {
        // Ignores positions outside the current entries, which fill may just have rebuilt.
        if (position < 0 || position >= entries.size()) return;
        File f = entries.get(position);
        if (f.isDirectory()) {
            folder = f;
            // Kept in the static field so the next chooser opens in this folder.
            lastFolder = f.getAbsolutePath();
            fill();
        } else if (listener == null || listener.onFileSelected(this, f.getAbsolutePath())) {
            dialog.dismiss();
        }
    }

    /**
     * dialog is null until show has built it, because imageControls runs before the builder; a
     * false answer leaves the dialog open for more changes.
     */
    private void result(boolean close)
    {
        if (close && dialog != null) dialog.dismiss();
    }

    private View imageControls()
    {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);

        LinearLayout modes = new LinearLayout(context);
        for (ImageFitMode mode : ImageFitMode.values()) {
            Button b = new Button(context);
            b.setText(mode.name());
            // One button per ImageFitMode constant, labelled with its enum name; width 0 with
            // weight 1 gives the buttons equal shares of the row.
            b.setOnClickListener(v -> result(listener != null && listener.onImageModeChanged(this, mode)));
            modes.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        box.addView(modes);

        SeekBar alpha = new SeekBar(context);
        // Transparency runs from 0 to 255 and starts at the stored alpha; this setProgress runs
        // before the listener is attached.
        alpha.setMax(255);
        alpha.setProgress(ViewerFacade.getBackImageAlpha());
        alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are passed on, and each step of a drag reaches the listener.
                if (fromUser && listener != null) result(listener.onAlphaChanged(FileChooserDialog.this, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        box.addView(alpha);

        CheckBox gray = new CheckBox(context);
        gray.setText(R.string.back_image_gray);
        gray.setChecked(ViewerFacade.isBackImageBw());
        // Attached after setChecked, so showing the stored state does not call the listener.
        gray.setOnCheckedChangeListener((b, checked) ->
                result(listener != null && listener.onGrayscaleChanged(this, checked)));
        box.addView(gray);

        LinearLayout presets = new LinearLayout(context);
        for (int res : PRESETS) {
            Button b = new Button(context);
            // Each preset shows its drawable as the button background, and a tap passes that
            // drawable's resource id.
            b.setBackgroundResource(res);
            b.setText(R.string.back_image_preset);
            b.setOnClickListener(v -> result(listener != null && listener.onPresetSelected(this, res)));
            presets.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        Button clear = new Button(context);
        clear.setText(R.string.back_image_clear);
        clear.setOnClickListener(v -> result(listener != null && listener.onClear(this)));
        // Clear shares the presets' row and comes after them.
        presets.addView(clear, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(presets);
        return box;
    }

    public void show()
    {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The image controls sit above the path line and the folder list.
        if (filter == FileFilter.ffImage) root.addView(imageControls());
        pathView = new TextView(context);
        root.addView(pathView);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntry(position));
        // Height 0 with weight 1 lets the list take the space left below the other views.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Filled before the dialog is built, once pathView and the adapter both exist.
        fill();

        dialog = new AlertDialog.Builder(context)
                .setTitle(filter == FileFilter.ffFont ? R.string.select_font : R.string.select_back_image)
                .setView(root)
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismiss(this);
        });
        dialog.show();
    }
}
