/*
 * Lists an item's files through InformationAdapter. A tap goes to OpenFile, which shows a
 * description, shows a local file, or starts a DownloadFile task whose listener shows the file
 * once it arrives. ShowFile sends pages to BrowserDialog and other files to an outside PDF viewer.
 * Both dialogs keep their arguments in fields and put them in the saved state. A fragment
 * re-created through the no-argument constructor gets them back in onCreate before onCreateView
 * uses them.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;

/**
 * The names and icon of a crop, pest or product with a row for each of its files. Tapping a row
 * fetches the file when it is not on the device yet, then shows a page in the browser view or
 * hands a PDF to a viewer app.
 */
public class InformationDialog extends DialogFragment
{
    String name1;
    String name2;
    /**
     * A colour resource id, resolved in onCreateView.
     */
    int color;
    /**
     * 0 for no icon.
     */
    int icon;
    /**
     * Saved whole by putSerializable, so its elements must be serializable too.
     */
    ArrayList<InformationDetails> items;

    View view;

    public InformationDialog()
    {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    /**
     * No Bundle is set here; the values survive re-creation only through onSaveInstanceState.
     */
    @SuppressLint("ValidFragment")
    public InformationDialog(String name1, String name2, int color, int icon, ArrayList<InformationDetails> items)
    {
        this();
        this.name1 = name1;
        this.name2 = name2;
        this.color = color;
        this.icon = icon;
        this.items = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null on first creation, when the constructor has already set the fields.
        if (savedInstanceState != null)
        {
            // Restore previous state
            name1 = savedInstanceState.getString("name1");
            name2 = savedInstanceState.getString("name2");
            color = savedInstanceState.getInt("color");
            icon = savedInstanceState.getInt("icon");
            items = (ArrayList<InformationDetails>)savedInstanceState.getSerializable("items");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.information, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(name1);
        title.setTextColor(getResources().getColor(color));

        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        subtitle.setText(name2);
        subtitle.setVisibility(name2 == null || name2.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView image = (ImageView)view.findViewById(R.id.icon);
        // When icon is 0, no resource is loaded and the view is hidden.
        if (icon != 0)
            image.setImageResource(icon);
        image.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);

        ListView list = (ListView)view.findViewById(R.id.list);
        list.setAdapter(new InformationAdapter(getActivity(), items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the title joined from both names, so the page header shows both.
                OpenFile(items.get(position), Title(name1, name2));
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("name1", name1);
        outState.putString("name2", name2);
        outState.putInt("color", color);
        outState.putInt("icon", icon);
        outState.putSerializable("items", items);
    }

    static String Title(String name1, String name2)
    {
        // "Wheat" and "Triticum" give "Wheat (Triticum)"; a null or empty second name gives just
        // "Wheat".
        return name2 == null || name2.isEmpty() ? name1 : name1 + " (" + name2 + ")";
    }

    /**
     * A row without a file name only shows its description. Otherwise the file is fetched when it
     * is not on the device yet and shown once it is there; a failed fetch shows what DownloadFile
     * reported and opens nothing.
     */
    static void OpenFile(final InformationDetails item, final String title)
    {
        if (item.filename == null || item.filename.isEmpty())
        {
            if (item.description != null && !item.description.isEmpty())
                MessageBox.show(item.name, item.description);
            return;
        }

        // The file is looked for under the same local directory and name that the download writes
        // to.
        final File file = new File(item.localDirectory, item.filename);
        // A file already on the device is shown without going to the network.
        if (file.exists())
        {
            ShowFile(file, title);
            return;
        }

        DownloadFile downloadFile = new DownloadFile();
        downloadFile.addEventListener(new EventClassListener()
        {
            @Override
            public boolean handleEventClassEvent(Object source, EventObject event, int result)
            {
                // 0 ok, 1 failed, 2 no connection, 3 cancelled, 4 file not found
                if (result == 0 && file.exists())
                    ShowFile(file, title);
                else
                    MessageBox.show(item.name, result == 4 ? "File not found" : result == 2 ? "Cannot connect to the internet" : result == 3 ? "Cancelled" : "Failed");
                return true;
            }
        });
        // The arguments are the web directory, the remote name, the local directory, the local
        // name and two "false" strings that DownloadFile interprets.
        downloadFile.execute(item.webDirectory, item.filename, item.localDirectory, item.filename, "false", "false");
    }

    /**
     * A page shows in the browser view; any other file is taken to be a PDF and handed to a
     * viewer app.
     */
    static void ShowFile(File file, String title)
    {
        // Lower-casing lets ".HTM" and ".HTML" match as well.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".htm") || name.endsWith(".html"))
        {
            new BrowserDialog(title, file.getAbsolutePath()).show(MainActivity.activity.getFragmentManager(), "browser");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Every file that is not a page is typed as a PDF, whatever its extension.
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try
        {
            MainActivity.activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            MessageBox.show("PDF viewer", "No application to view PDF files is installed. Install a PDF viewer to see " + file.getName() + ".");
        }
    }

    /**
     * A fetched page, loaded from its local file so the images it links show too; Back closes it.
     */
    public static class BrowserDialog extends DialogFragment
    {
        String title;
        /**
         * Both values come back in onCreate after re-creation.
         */
        String path;

        public BrowserDialog()
        {
            this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
        }

        @SuppressLint("ValidFragment")
        public BrowserDialog(String title, String path)
        {
            this();
            this.title = title;
            this.path = path;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null)
            {
                title = savedInstanceState.getString("title");
                path = savedInstanceState.getString("path");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);

            View view = inflater.inflate(R.layout.browser, container, false);
            ((TextView)view.findViewById(R.id.title)).setText(title);
            ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            WebView webView = (WebView)view.findViewById(R.id.my_webview);
            // Needed for file: pages from Android 11 on.
            webView.getSettings().setAllowFileAccess(true);
            // Loads the page from a file: URL, so its relative links resolve against its own
            // directory.
            webView.loadUrl(Uri.fromFile(new File(path)).toString());
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putString("title", title);
            outState.putString("path", path);
        }
    }
}
