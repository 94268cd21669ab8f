/*
 * Brings a repository list, stored as one JSON string in the default shared preferences, up to the
 * version named in the app's string resources, and reads and writes that list for the rest of the
 * app. upgrade parses the stored JSON and reads its db_version, then passes the same object
 * through six migration steps in order. Each step runs only when the shared dbVersion field is
 * below its number, and each raises that field, so one call can run several steps in a row. The
 * JSON is written back only if a step ran. The static helpers turn the same stored string into
 * Repository objects and back, always stamping the latest version when they save.
 */
package me.calbevel.easymark.repository;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.NoteMetaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class RepositoryDbMigrator {
    /**
     * Used by upgrade and the migrations to reach preferences, string resources and permission
     * checks.
     */
    private Context context;
    /**
     * The version the stored JSON has reached so far; upgrade sets it and each migration step
     * reads it and raises it, so it carries state from one step to the next.
     */
    private int dbVersion;

    public RepositoryDbMigrator(Context context)
    {
        this.context = context;
    }

    public void upgrade() throws JSONException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference key is not set, the default comes back, and the check below starts
        // from an empty JSON object instead of parsing.
        String repositories_db = sp.getString(context.getString(R.string.pref_repositories_db_key), "");

        JSONObject reposjson;
        if(TextUtils.isEmpty(repositories_db))
        {
            reposjson= new JSONObject();
        }
        else
        {
            reposjson=new JSONObject(repositories_db);
        }

        // The target version comes from a string resource, so that resource must hold a plain
        // integer or parseInt throws NumberFormatException.
        int latestVersion = Integer.parseInt(context.getString(R.string.repositories_db_version));
        if(reposjson.has("db_version"))
        {
            // Stored data with no db_version, including the empty object built for a fresh
            // install, is treated as already current, so no migration runs for it.
            dbVersion = reposjson.getInt("db_version");
        }
        else dbVersion = latestVersion;

        boolean changed=false;
        // Each call is placed before || changed so Java's short-circuit never skips it; each step
        // still checks dbVersion itself. For example, stored version 4 with latest 6 makes steps 1
        // to 4 return false and steps 5 and 6 run.
        if(dbVersion < latestVersion) {
            // 每一步迁移都要执行
            changed = migrateToVersion1(reposjson) || changed;
            changed = migrateToVersion2(reposjson) || changed;
            changed = migrateToVersion3(reposjson) || changed;
            changed = migrateToVersion4(reposjson) || changed;
            changed = migrateToVersion5(reposjson) || changed;
            changed = migrateToVersion6(reposjson) || changed;
        }

        if(changed)
        {
            // apply saves asynchronously, and the whole JSON object, with all steps' edits,
            // replaces the old string in one write.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(context.getString(R.string.pref_repositories_db_key), reposjson.toString());
            editor.apply();
        }
    }

    /**
     * Step 1 gives every repository entry a repo_id and creates an empty repos array if there is
     * none.
     */
    private boolean migrateToVersion1(JSONObject repositories) throws JSONException {
        //给每个仓库添加id
        if(dbVersion<1) {
            dbVersion = 1;
            repositories.put("db_version", 1);
            if (!repositories.has("repos"))
                repositories.put("repos", new JSONArray());
            JSONArray reposArray = repositories.getJSONArray("repos");
            long now = System.currentTimeMillis();
            int len = reposArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject r = reposArray.getJSONObject(i);
                // Ids are the current time in milliseconds plus the entry's index, so entries get
                // distinct ids within one run; with now = 1000 three entries get "1000", "1001"
                // and "1002".
                r.put("repo_id", String.valueOf(now + i));
            }

            return true;
        }
        return false;
    }

    /**
     * Step 2 rewrites only WebDAV entries, cutting the host URL down to its first path segment and
     * storing the persist string again with the same user and password.
     */
    private boolean migrateToVersion2(JSONObject repositories) throws JSONException {
        //改变webdav的host表现形式
        // http://xxxx.net/path1/path2/... -> http://xxxx.net/path1
        if(dbVersion<2) {
            dbVersion = 2;
            repositories.put("db_version", 2);
            if (!repositories.has("repos"))
                repositories.put("repos", new JSONArray());
            JSONArray reposArray = repositories.getJSONArray("repos");
            int len = reposArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject r = reposArray.getJSONObject(i);
                if(r.getInt("repo_type") == Repository.RepoType.WebDAV.ordinal())
                {
                    String persist = r.getString("cloud_storage_persist");
                    JSONObject data = new JSONObject(persist);
                    String host = data.getString("host");
                    String user = data.getString("user");
                    String pwd = data.getString("password");

                    String filePart="";
                    String sit = host;
                    try{
                        URL url = new URL(host);
                        filePart = url.getFile();
                        sit = host.replace(filePart, "");
                    }
                    catch(MalformedURLException e)
                    {
                        // host 无法解析时保持原样
                    }

                    if(!TextUtils.isEmpty(filePart))
                    {
                        int n1 = filePart.indexOf('/');
                        int n2 = filePart.indexOf('/', n1+1);
                        // A path with only one segment, such as "/p1", has no second slash, so the
                        // host keeps its full original form.
                        if(n1!=-1 && n2!=-1) {
                            String rootPath = filePart.substring(n1 + 1, n2);
                            host = sit + "/" + rootPath;
                        }
                    }


                    // Every WebDAV host ends up with one trailing slash, including hosts that could
                    // not be parsed and were kept as they were.
                    String host2 = host.endsWith("/") ? host : host + "/";
                    persist = WebDavStorage.serialize(host2, user, pwd);
                    r.put("cloud_storage_persist", persist);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Step 3 marks every repository as unlocked. It expects the repos array, which steps 1 and 2
     * create when the stored version was below their numbers.
     */
    private boolean migrateToVersion3(JSONObject repositories) throws JSONException
    {
        //不锁定，默认全部都展示
        if(dbVersion < 3)
        {
            dbVersion = 3;
            repositories.put("db_version", dbVersion);
            JSONArray reposArray = repositories.getJSONArray("repos");
            int len = reposArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject r = reposArray.getJSONObject(i);
                r.put("lock", false);
            }
            return true;
        }
        return false;
    }

    /**
     * Step 4 gives each Internal repository a new id, copies its .md and .txt files into the note
     * store under that id, and moves its assets folder into the app files directory; it then does
     * the same for the inbox folder.
     */
    private boolean migrateToVersion4(JSONObject repositories) throws JSONException
    {
        //为内部仓库重新分配id，并把笔记导入数据库
        if(dbVersion < 4)
        {
            dbVersion = 4;
            repositories.put("db_version", dbVersion);
            JSONArray reposArray = repositories.getJSONArray("repos");
            int len = reposArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject r = reposArray.getJSONObject(i);
                if(r.getInt("repo_type") == Repository.RepoType.Internal.ordinal())
                {
                    //检查笔记
                    String localpath = r.getString("local_path");

                    // The new id joins the enum constant's string form and a generated number, and
                    // note ids built from it below begin with this repo id.
                    String repoId = Repository.RepoType.Internal + "_" + String.valueOf(IdGenerator.nextId());
                    r.put("repo_id", repoId);

                    File localpathDir = new File(localpath);
                    // Creating the directory first lets listFiles return an array for a missing
                    // path; a folder that can't be made or read is taken as empty.
                    if(!localpathDir.exists()) localpathDir.mkdirs();
                    File[] files = localpathDir.listFiles();
                    if(files == null) files = new File[0];
                    for(File file : files)
                    {
                        if(file.isDirectory()) continue;
                        String ext = FileUtils.getExtension(file.getName());
                        // Only plain files whose extension matches .md or .txt, ignoring case,
                        // become notes; other files stay where they are and are not recorded.
                        if(!ext.equalsIgnoreCase(".md") && !ext.equalsIgnoreCase(".txt"))
                        {
                            continue;
                        }

                        String noteId = repoId + "_local_" + IdGenerator.nextId();
                        String noteContent = FileUtils.readFile(file.getAbsolutePath());
                        // The file's last-modified time is passed along with the note, so each
                        // imported note keeps its time on disk.
                        NoteMetaStore.saveNote(
                                repoId,
                                noteId,
                                file.getName(),
                                noteContent,
                                file.lastModified());
                    }

                    //移动assets
                    File assestsDir = new File(localpathDir, "assets");
                    if(!assestsDir.exists()) assestsDir.mkdirs();
                    File[] assests = assestsDir.listFiles();
                    if(assests == null) assests = new File[0];
                    // The same variable now points to the destination, after the source folder has
                    // been listed, so the loop below moves each asset into
                    // filesDir/<repoId>/assets.
                    assestsDir = new File(AppPreferences.getFilesDirPath(), repoId + "/" + "assets");
                    if(!assestsDir.exists()) assestsDir.mkdirs();
                    for(File assest : assests)
                    {
                        try {
                            FileUtils.moveFile(assest, new File(assestsDir, assest.getName()));
                        } catch (IOException e) {
                            // A failed move is reported and the loop goes on to the next asset, so
                            // one bad file does not stop the migration.
                            ErrorHelper.reportError(e);
                        }
                    }
                }
            }

            //搬移收件箱
            String localpath = AppPreferences.getInboxDir();
            File localpathDir = new File(localpath);
            if(!localpathDir.exists()) localpathDir.mkdirs();
            File[] files = localpathDir.listFiles();
            if(files == null) files = new File[0];
            for(File file : files)
            {
                if(file.isDirectory()) continue;
                String ext = FileUtils.getExtension(file.getName());
                if(!ext.equalsIgnoreCase(".md") && !ext.equalsIgnoreCase(".txt"))
                {
                    continue;
                }

                // Inbox notes are saved under the fixed id "inboxrepository", the same id step 6
                // gives the inbox repository it creates.
                String repoId="inboxrepository";
                String noteId = repoId + "_local_" + IdGenerator.nextId();
                String noteContent = FileUtils.readFile(file.getAbsolutePath());
                NoteMetaStore.saveNote(
                        repoId,
                        noteId,
                        file.getName(),
                        noteContent,
                        file.lastModified());
            }
            //移动assets
            File assestsDir = new File(localpathDir, "assets");
            if(!assestsDir.exists()) assestsDir.mkdirs();
            File[] assests = assestsDir.listFiles();
            if(assests == null) assests = new File[0];
            // Inbox assets go to filesDir/inboxrepository/assets, using the same layout as the
            // internal repositories above.
            assestsDir = new File(AppPreferences.getFilesDirPath(), "inboxrepository" + "/" + "assets");
            if(!assestsDir.exists()) assestsDir.mkdirs();
            for(File assest : assests)
            {
                try {
                    FileUtils.moveFile(assest, new File(assestsDir, assest.getName()));
                } catch (IOException e) {
                    ErrorHelper.reportError(e);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Step 5 does not touch the repository JSON beyond its version. It fills in the meta string of
     * every stored note whose content holds a meta block that parses.
     */
    private boolean migrateToVersion5(JSONObject repositories) throws JSONException
    {
        if(dbVersion < 5)
        {
            dbVersion = 5;
            repositories.put("db_version", dbVersion);

            //产生meta
            List<NoteMeta> notes = DataSupport.findAll(NoteMeta.class, true);
            for(NoteMeta n : notes)
            {
                NoteMetaBlock metaBlock = NoteMetaBlock.parse(n.getContent().getContent());
                // Notes whose content has no meta block that parses are left unsaved and
                // unchanged.
                if(metaBlock!=null)
                {
                    n.setMetastring(metaBlock.toString());
                    n.save();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Step 6 builds an inbox LocalRepository with the fixed id and puts it first in the repos
     * array, ahead of all existing entries in their old order.
     */
    private boolean migrateToVersion6(JSONObject repositories) throws JSONException {
        //创建inbox仓库
        if(dbVersion<6) {
            dbVersion = 6;
            repositories.put("db_version", dbVersion);

                LocalRepository inbox = null;
                // With external-storage write permission the inbox lives under the external
                // storage root; without it, under the app storage path. Both end in
                // Easymark/inbox.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String inboxpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Easymark/inbox";
                    inbox = new LocalRepository(inboxpath);
                } else {
                    String storageEasymarkPath = AppPreferences.getStorageFilesPath() + "/Easymark";
                    String inboxpath = storageEasymarkPath + "/inbox";
                    inbox = new LocalRepository(inboxpath);
                }
                inbox.setRepoId("inboxrepository");
                inbox.setName(AppPreferences.getString(R.string.action_inbox));

                JSONArray jreps = repositories.getJSONArray("repos");
                JSONArray nreps = new JSONArray();
                nreps.put(inbox.toJson());
                for (int i = 0; i < jreps.length(); i++) {
                    nreps.put(jreps.getJSONObject(i));
                }
                repositories.put("repos", nreps);
                // The inbox id is also saved in app preferences, which getSelectedRepository reads
                // to find it again.
                AppPreferences.setInboxRepoId(inbox.getRepoId());
                return true;
        }
        return false;
    }

    /**
     * Swallows a JSONException by printing it and returns null in that case, so callers must
     * handle a null list as well as an empty one.
     */
    public static List<Repository> getRepositories()
    {
        try {
            return getRepositories(AppPreferences.getAppContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the raw stored string without running upgrade, so it gives back whatever version is
     * stored.
     */
    public static List<Repository> getRepositories(Context context) throws JSONException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String repositories_db = sp.getString(context.getString(R.string.pref_repositories_db_key), "");
        return parseRepositories(repositories_db);
    }

    public static int getRepositoryCount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppPreferences.getAppContext());
        String repositories_db = sp.getString(AppPreferences.getAppContext().getString(R.string.pref_repositories_db_key), "");
        // An unset key or unparsable JSON gives 0; the parse error is reported rather than thrown.
        if(!TextUtils.isEmpty(repositories_db)) {
            try {
                JSONObject repositories = new JSONObject(repositories_db);
                JSONArray reposArray = repositories.getJSONArray("repos");
                return reposArray.length();
            } catch (JSONException e) {
                ErrorHelper.reportError(e);
            }
        }
        return 0;
    }

    public static void saveRepositories(List<Repository> repositories)
    {
        saveRepositories(AppPreferences.getAppContext(), repositories);
    }

    /**
     * Always stamps the latest version from resources, so a later upgrade on this data runs no
     * migration steps. On a JSON error nothing is written.
     */
    public static void saveRepositories(Context context, List<Repository> repositories)
    {
        int latestReposVersion = Integer.parseInt(context.getString(R.string.repositories_db_version));
        try {
            JSONObject reposjson = new JSONObject();
            reposjson.put("db_version", latestReposVersion);
            putRepositories(reposjson, repositories);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(context.getString(R.string.pref_repositories_db_key), reposjson.toString());
            editor.apply();
        } catch (JSONException e) {
            ErrorHelper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first repository whose id equals repoid, or null when none match; a null
     * argument throws NullPointerException.
     */
    public static Repository findRepositoryById(@NonNull String repoid, @NonNull List<Repository> repositories)
    {
        if(repoid == null) throw new NullPointerException("repoid");
        if(repositories == null) throw new NullPointerException("repositories");

        for(Repository r : repositories)
        {
            if(r.getRepoId().equals(repoid))
                return r;
        }
        return null;
    }

    public static Repository findRepositoryById(String repoid)
    {
        // An empty or null id returns null before the preferences are read.
        if(TextUtils.isEmpty(repoid)) return null;
        List<Repository> repositories = getRepositories();
        return findRepositoryById(repoid, repositories);
    }

    /**
     * Entries that Repository.fromJson turns into null are dropped, so the list can be shorter
     * than the stored array; empty input gives an empty list.
     */
    private static List<Repository> parseRepositories(String json) throws JSONException {
        List<Repository> repositories = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            JSONObject reps = new JSONObject(json);
            JSONArray reposArray = reps.getJSONArray("repos");
            int l = reposArray.length();
            for (int i = 0; i < l; i++) {
                JSONObject r = reposArray.getJSONObject(i);
                Repository repository = Repository.fromJson(r);
                if (repository != null)
                    repositories.add(repository);
            }
        }
        return repositories;
    }

    /**
     * Replaces any repos value in reps with a fresh array built in list order.
     */
    private static void putRepositories(JSONObject reps, List<Repository> repositories) throws JSONException {
        JSONArray reposArray = new JSONArray();
        for(int i = 0; i < repositories.size(); i++)
        {
            Repository repository = repositories.get(i);
            reposArray.put(repository.toJson());
        }
        reps.put("repos", reposArray);
    }

    public static Repository getCurrentRepository() {
        List<Repository> repositories = getRepositories();
        return getSelectedRepository(repositories);
    }

    /**
     * Returns the repository whose id matches the saved inbox id, and otherwise the first entry,
     * so the list must not be empty when no entry matches.
     */
    public static Repository getSelectedRepository(List<Repository> repositories) {
        String inboxRepoId = AppPreferences.getInboxRepoId();
        for(Repository r : repositories) {
            if(inboxRepoId.equals(r.getRepoId())) {
                return r;
            }
        }
        return repositories.get(0);
    }

    /**
     * Builds an inbox under the app storage path and sets only its name; it gives no repo id and
     * neither saves it nor records it as the inbox in preferences.
     */
    public static Repository createInboxRepository()
    {
        String storageEasymarkPath = AppPreferences.getStorageFilesPath()+"/Easymark";
        String inboxpath = storageEasymarkPath + "/inbox";
        LocalRepository inbox = new LocalRepository(inboxpath);
        inbox.setName(AppPreferences.getString(R.string.action_inbox));
        return inbox;
    }
}
