/*
 * Holds one snippet: a display name, the text to insert and a cursor offset into that text. It
 * converts to and from a JSON object with the keys name, text and offset. The offset splits the
 * text into the parts that go before and after the cursor. cachedText is a separate slot that
 * setText clears.
 */
package me.calbevel.easymark.snippet;

import org.json.JSONException;
import org.json.JSONObject;

public class Snippet {
    String name;
    String text;
    /**
     * Cursor position inside text. SnippetUtils.insertSnippet reads negative values as special
     * placement modes.
     */
    int offset;

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public String getText(){
        return this.text;
    }

    public void setOffset(int offset){
        this.offset = offset;
    }

    public int getOffset(){
        return this.offset;
    }

    public void setCachedText(CharSequence cachedText) {
        this.cachedText = cachedText;
    }

    public CharSequence getCachedText() {
        return cachedText;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        cachedText = null;
    }

    CharSequence cachedText;

    public Snippet(String name, String text, int offset)
    {
        this.name = name;
        this.text = text;
        this.offset = offset;

    }

    /**
     * org.json throws JSONException when any of the three keys is missing or cannot be converted
     * to its type.
     */
    public Snippet(JSONObject jo)throws JSONException
    {
        this.name = jo.getString("name");
        this.text = jo.getString("text");
        this.offset = jo.getInt("offset");
    }

    public JSONObject toJson()throws JSONException
    {
        JSONObject jo =  new JSONObject();
        jo.put("name", this.name);
        jo.put("text", this.text);
        jo.put("offset", this.offset);
        return jo;
    }

    public void setText(String text) {
        this.text = text;
        // Drops cachedText so it is not left describing the old text.
        this.cachedText = null;
    }

    /**
     * An offset at or past the end returns the whole text, and an offset at or below zero returns
     * "". For example, "**" with offset 1 gives "*".
     */
    public String getBeforeCursor(){
        if(offset >= text.length())
            return text;
        else if(offset <= 0)
            return "";
        else
            return text.substring(0, offset);
    }

    /**
     * Complements getBeforeCursor: an offset at or past the end gives "", a negative offset gives
     * the whole text, and offset 0 gives substring(0), which is also the whole text. For "**" with
     * offset 1 this returns "*".
     */
    public String getAfterCursor(){

        if(offset >= text.length())
            return "";
        else if(offset < 0)
            return text;
        else
            return text.substring(offset, text.length());
    }
}
