/*
 * Stores the snippet list as a versioned JSON file in the app's files directory, seeding it from a
 * bundled raw resource on first load. It also builds the horizontal snippet bar that sits above an
 * editor. loadSnippets reads and parses the file, and toItemAdapter wraps each Snippet in a
 * SnippetItem. A click on a bar item either runs undo or redo or passes the snippet to
 * insertSnippet. insertSnippet chooses where the text goes from the snippet's offset and the
 * current selection, and insertText logs and reports failed insertions instead of throwing.
 */
package me.calbevel.easymark.snippet;

import android.annotation.SuppressLint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvishew.xlog.XLog;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.editor.undo.UndoManager;
import me.calbevel.easymark.editor2.EditorView;
import me.calbevel.easymark.editor.text.util.LineUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.widget.listItems.SnippetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnippetUtils {

    /**
     * Serializes the whole list with toJsonObject, removes any existing file, then copies the
     * encoded JSON into a new FileOutputStream on that file.
     */
    public static void saveSnippets(List<Snippet> snippetList)throws IOException, JSONException
    {
        JSONObject jo = toJsonObject(snippetList);

        InputStream is = DescriptionFormatter.toInputStream(jo.toString(), DescriptionFormatter.DEFAULT_ENCODING);
        File file = SnippetUtils.getSnippetsFile();
        if(file.exists()) {
            file.delete();
        }

        OutputStream os = new FileOutputStream(file);
        FileUtils.copy(is, os);
        XLog.i("snippets file save ok");
    }

    /**
     * Writes a version 1 envelope, {"version":1,"snippets":[...]}, which is the only layout
     * parseVersion1 reads back.
     */
    public static JSONObject toJsonObject(List<Snippet> snippetList)throws JSONException
    {
        JSONObject jo = new JSONObject();
        jo.put("version", 1);
        JSONArray ja = new JSONArray();
        for(Snippet s : snippetList)
        {
            ja.put(s.toJson());
        }

        jo.put("snippets", ja);
        return jo;
    }

    public static com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<SnippetItem> toItemAdapter(List<Snippet> snippetList)
    {
        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<SnippetItem> itemAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();

        for(Snippet item : snippetList)
        {
            itemAdapter.add(new SnippetItem(item));
        }
        return itemAdapter;

    }

    /**
     * Never throws. Any failure to create the default file or to parse the existing one is
     * reported through ErrorHelper, and an empty list is returned.
     */
    public static List<Snippet> loadSnippets()
    {
        File snippetFile = SnippetUtils.getSnippetsFile();
        // On first run there is no file yet, so the defaults are read from the raw resource and
        // saved before the normal read below.
        if(!snippetFile.exists()){
            try{
                XLog.i("snippets file not exit, create default one");
                List<Snippet> list = SnippetUtils.createDefaultSnippets();
                SnippetUtils.saveSnippets(list);

            }catch (JSONException | IOException e){
                ErrorHelper.reportError(e);
                return new ArrayList<>();
            }
        }


        // This read happens on both paths: a file that already existed, or one just written from
        // the defaults.
        String content = FileUtils.readFile(snippetFile.getAbsolutePath());
        try {
            JSONObject jo = new JSONObject(content);
            return parseSnippets(jo);
        } catch (JSONException e) {
            ErrorHelper.reportError(e);
            return new ArrayList<>();
        }
    }

    /**
     * Dispatches on the "version" field. An unknown version yields an empty list rather than an
     * error.
     */
    private static List<Snippet> parseSnippets(JSONObject jo)throws JSONException
    {
        int version = jo.getInt("version");

        switch (version){
            case 1:
                return parseVersion1(jo);

            case 2:
                return parseVersion2(jo);

            default:
                return new ArrayList<>();
        }
    }

    private static List<Snippet> parseVersion1(JSONObject jo)throws JSONException
    {
        List<Snippet> list = new ArrayList<>();

        JSONArray ja = jo.getJSONArray("snippets");
        for(int i = 0; i < ja.length(); ++i)
        {
            JSONObject item = ja.getJSONObject(i);
            list.add(new Snippet(item));
        }
        return list;
    }

    private static List<Snippet> parseVersion2(JSONObject jo){
        return new ArrayList<>();
    }

    /**
     * If the raw resource cannot be read or parsed, the exception is swallowed and the initial
     * empty list is returned, which loadSnippets then saves.
     */
    private static List<Snippet> createDefaultSnippets()
    {
        List<Snippet> list = new ArrayList<>();
        try {
            String content = FileUtils.readRawResource(AppPreferences.getAppContext(), R.raw.snippets);
            JSONObject jo = new JSONObject(content);
            list = parseSnippets(jo);

        } catch (IOException | JSONException e) {
            // ignore
        }

        return list;
    }

    public static File getSnippetsFile()
    {
        return new File(AppPreferences.getFilesDirPath(), "easymark.snippets");
    }

    /**
     * Reloads snippets from disk each time it is called. It inflates snippetbar_layout, whose root
     * is cast to RecyclerView, lays it out horizontally and appends it to the container.
     */
    public static void addSnippetBar(ViewGroup container,
                                     EditorView editor,
                                     UndoManager undoManager,
                                     LayoutInflater inflater )
    {
        com.mikepenz.fastadapter.FastAdapter<SnippetItem> adapter = SnippetUtils.toItemAdapter(SnippetUtils.loadSnippets());


        adapter.withOnClickListener(new OnClickListener<SnippetItem>() {
            @Override
            public boolean onClick(View v, IAdapter<SnippetItem> adapter, SnippetItem item, int position) {
                String text = item.getSnippet().getText();
                if(!TextUtils.isEmpty(text)){
                    // The exact texts "[undo]" and "[redo]" are commands for the UndoManager, not
                    // text to insert, and their click is consumed here.
                    if("[undo]".equals(text)){
                        undoManager.undo();
                        return true;
                    }else if("[redo]".equals(text)){
                        undoManager.redo();
                        return true;
                    }
                }

                // If the editor has no EditText, nothing is inserted, but the click is still
                // reported as handled.
                EditText editText = editor.getEditText();
                if(editText != null){
                    insertSnippet(editor.getEditText(), item.getSnippet());
                }
                return true;
            }
        });

        View view = inflater.inflate(R.layout.snippetbar_layout, container, false);
        RecyclerView recyclerView = (RecyclerView) view;
        LinearLayoutManager lm = new LinearLayoutManager(container.getContext());
        lm.setOrientation(OrientationHelper.HORIZONTAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);
        container.addView(recyclerView);
    }

    /**
     * Returns false for an empty snippet or when the EditText reports no selection (-1). Otherwise
     * it places text according to the offset and returns true.
     */
    private static boolean insertSnippet(EditText editText, Snippet snippet)
    {
        if(TextUtils.isEmpty(snippet.getText()))
            return false;
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if(start == -1 || end == -1)
            return false;


        int cursorOffset = snippet.getOffset();

        if(cursorOffset == -1) // “default” 追加到当前行的末尾
        {
            int index = LineUtils.findLineEnd(editText.getText(), start); // 获得当前行的结尾

            insertText(editText, index+1, snippet.getText());
        }
        else if(cursorOffset < 0) // “none” 追加到末尾
        {
            // For other negative offsets, the full text goes at the selection end and the caret is
            // not moved explicitly.
            insertText(editText, end, snippet.getText());
        }
        else if(start != end) // 有选区, offset值忽略，追加到光标前后
        {
            // Wraps the selection. For a selection [3,7) and "**" with offset 1, "*" goes in at 3,
            // shifting the old end to 8, where the second "*" is inserted.
            insertText(editText, start, snippet.getBeforeCursor());
            insertText(editText, end + snippet.getBeforeCursor().length(), snippet.getAfterCursor());
        }
        else
        {
            insertText(editText, end, snippet.getText());  // 当offset为0时，光标停在同一位置
            // With a collapsed caret at 5 and "[]()" with offset 1, the caret ends at 6. A target
            // past the document end is clamped to the document length.
            int cursorPos = start + cursorOffset;
            if(cursorPos > editText.getText().length())
                editText.setSelection(editText.getText().length());
            else
                editText.setSelection(cursorPos);
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    private static void insertText(EditText editText, int where, String str){
        // Empty strings are skipped, so a wrap whose before or after part is empty inserts only
        // the other part.
        if(TextUtils.isEmpty(str))
            return;
        try {
            editText.getText().insert(where, str);
        }catch (Exception e){
            // The log records the editor length, the insertion point and the string to help
            // diagnose out-of-range positions; the exception is then reported but not rethrown.
            ErrorHelper.logError("SnippetUtils.insertStr2EditText",
                    String.format("edittext.length: [%d] where:[%d] str:[%s]",
                            editText.getText().length(), where, str)
            );
            ErrorHelper.reportError(e);
        }
    }
}
