/*
 * Runs one queued cloud task against the remote storage of the repository it names and returns the
 * boolean its handler gives. run hands the task to dispatch, which looks up the repository and
 * routes by task mode to a note rename, note upload, note delete, file upload, file delete or a
 * full sync. Note edits write the server's modification time back through NoteMetaStore. Changes,
 * progress and deletions are announced on RxBus as TaskResult events. The full sync checks
 * CloudSyncManager's pending flag before each asset and note, so clearing that flag stops it
 * between items.
 */
package me.calbevel.easymark.cloud.task;

import android.text.TextUtils;
import android.util.Pair;

import com.dropbox.core.DbxException;
import com.elvishew.xlog.XLog;
import com.github.sardine.impl.SardineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.about.LogUtils;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.database.NoteContent;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.model.TaskResult;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.NoteInfoParser;

public class CloudTaskRunner {

  private static final String logTag = LogUtils.tag("ServiceTask");

  /**
   * The task given at construction; run always passes it to dispatch, and rename may change its
   * target name.
   */
  private CloudTask task;

  CloudTaskRunner(CloudTask task) {
    this.task = task;
  }

  public boolean run() throws DbxException, IOException {
    return dispatch(this.task);
  }

  /**
   * Returns true without touching storage when the repository id no longer resolves or is not a
   * CloudRepository. Mode codes 1 to 6 pick the handler; the full sync and any unknown mode return
   * false.
   */
  private boolean dispatch(CloudTask task) throws DbxException, IOException {
    Repository repo = RepositoryDbMigrator.findRepositoryById(task.getRepoid());
    if (repo == null || !(repo instanceof CloudRepository)) {
      return true;
    }
    CloudRepository cloudRepository = (CloudRepository) repo;
    // delete note
    if (task.getMode() == 3) {
      return delete(task, cloudRepository);
    }
    // modify note
    if (task.getMode() == 1) {
      return modify(task, cloudRepository);
    }
    // rename note
    if (task.getMode() == 2) {
      return rename(task, cloudRepository);
    }
    // modify file
    if (task.getMode() == 4) {
      return modifyFile(task, cloudRepository);
    }
    // delete file
    if (task.getMode() == 5) {
      return deleteFile(task, cloudRepository);
    }
    // sync the whole repository
    if (task.getMode() == 6) {
      // The finally block logs the end even when syncAll throws or stops early because the
      // repository is no longer pending.
      try {
        XLog.tag(logTag).d("「%s」Sync start", cloudRepository.getName());
        syncAll(cloudRepository);
      }
      finally {
        XLog.tag(logTag).d("「%s」Sync over", cloudRepository.getName());
      }
      return false;
    }
    return false;
  }

  /**
   * Renames the remote note to the task's target name. A WebDAV 404 means the old file is gone, so
   * the stored note content is uploaded under the new name instead. Other SardineExceptions and
   * Dropbox errors reach the caller.
   */
  private boolean rename(CloudTask task, CloudRepository repo) throws DbxException, IOException {
    XLog.tag(logTag).d("「%s」[%s] Rename to <%s> start running", repo.getName(), task.getName(),
        task.getToname());
    /**
     * 修改后的文件名已经存在，直接另起一个名字
     */
    if (repo.getCloudStorage().exists(repo.resolveRemotePath(task.getToname()))) {
      Pair<String, List<String>> pair = NoteBase.splitNameAndTags(task.getToname());
      String name = pair.first;
      List<String> tags = pair.second;
      int index = 1;
      String filename = "";
      do {
        filename = name + "(" + (index++) + ")";
        filename = NoteBase.buildFileName(filename, tags);
      } while (!TextUtils.isEmpty(filename) && repo.getCloudStorage().exists(
          repo.resolveRemotePath(filename)));

      XLog.tag(logTag).i("[%s] is already exist, gen a new toname [%s]", task.getToname(), filename);
      // The chosen name is written to the task, the queued task record and the note meta, so the
      // rename below and the stored records use the same name.
      task.setToname(filename);
      NoteMetaStore.updateCloudTaskFileName(task.getNoteid(), filename);
      NoteMetaStore.updateName(task.getNoteid(), filename);
      postNoticeWithFlag(repo.getRepoId(), task.getNoteid(), false);
    }

    boolean result;

    try {
      result = repo.getCloudStorage().rename(repo.resolveRemotePath(task.getName()), task.getToname());
    }
    catch (SardineException e) {
      // Only a missing source file is handled here; any other HTTP status is rethrown unchanged.
      if (e.getStatusCode() != 404) {
        throw e;
      }
      /**
       * 修改前的文件名不存在，则直接另起一个文件
       */
      XLog.tag(logTag).i("[%s] not exist，create new same file [%s]",
          repo.resolveRemotePath(task.getName()), repo.resolveRemotePath(task.getToname()));
      InputStream uploadstream = DescriptionFormatter.toInputStream(
          NoteMetaStore.loadContent(task.getNoteid()), DescriptionFormatter.CHARSET);
      repo.getCloudStorage().upload(uploadstream, repo.resolveRemotePath(task.getToname()));
      XLog.tag(logTag).i("create new same file ok [%s]",
          repo.resolveRemotePath(task.getToname()));
      // The server's time of the new file is stored as both the note time and the task's base
      // time, as modify does, so the next full sync does not fetch the note again.
      long localmodifytime = resolveModifyTime(repo.getCloudStorage(),
          repo.resolveRemotePath(task.getToname()));
      NoteMetaStore.updateModifyTime(task.getNoteid(), localmodifytime);
      NoteMetaStore.updateCloudTaskModifyFromTime(task.getNoteid(), localmodifytime);
      result = true;
    }
    postNoticeWithFlag(repo.getRepoId(), task.getNoteid(), false);
    XLog.tag(logTag)
        .d("「%s」[%s] Rename to <%s> succeed", repo.getName(), task.getName(), task.getToname());
    return result;
  }

  /**
   * Uploads the task's content over the remote note. If another client changed the note first, the
   * remote copy is kept under a _pre name. Returns whether upload gave back file info.
   */
  private boolean modify(CloudTask task, CloudRepository repo) throws DbxException, IOException {

    XLog.tag(logTag).d("「%s」[%s] Modify start running", repo.getName(), task.getName());

    RemoteStorage storage = repo.getCloudStorage();

    /**
     * 检测本地任务的源版本号和当前云端版本号
     * 如果当前云端版本号更新，说明云端另外一个端已经修改了笔记内容。
     * 则直接对当前云端版本重命名为_pre，然后上传新版本
     */
    RemoteFile onlinefile = storage.getFileInfo(repo.resolveRemotePath(task.getName()));
    // The task's base time is the server time of its last known version. For example, base 1000
    // and remote 2000 means the remote copy is newer, so it is preserved before overwriting. A
    // missing remote file skips this step.
    if (onlinefile != null && task.getModifyfromtime() < onlinefile.getModifiedTime()) {
      String basename = FileUtils.removeExtension(task.getName());
      String prename = basename + "_pre.md";
      int preindex = 1;
      while (storage.exists(repo.resolveRemotePath(prename))) {
        prename = basename + "_pre_" + preindex + ".md";
        preindex++;
      }
      XLog.i(logTag+"「%s」remote note %s has Newest version, remote note rename to %s", repo.getName(), task.getName(), prename);
      storage.rename(repo.resolveRemotePath(task.getName()), prename);
      // The renamed copy is loaded as a note and saved locally with its content. It is announced
      // with infoChange true and the repository is marked pending, which isRepoAlive reads.
      NoteMeta preMeta = repo.fetchNoteMeta(prename);
      if(preMeta!= null){
        if(preMeta.getNotecontent() != null){
          preMeta.getNotecontent().save();
        }
        preMeta.save();
        postNoticeWithFlag(repo.getRepoId(),preMeta.getNoteID(),true);
        CloudSyncManager.markPending(repo.getRepoId());
      }
    }

    InputStream stream = DescriptionFormatter.toInputStream(task.getContent(), DescriptionFormatter.CHARSET);
    onlinefile = storage.upload(stream, repo.resolveRemotePath(task.getName()));
    // The server time after the upload becomes both the note time and the task's base time, so the
    // next conflict check and the next full sync do not mistake this device's own upload for a
    // remote change.
    long localmodifytime = resolveModifyTime(storage, repo.resolveRemotePath(task.getName()));
    NoteMetaStore.updateModifyTime(task.getNoteid(), localmodifytime);
    NoteMetaStore.updateCloudTaskModifyFromTime(task.getNoteid(), localmodifytime);
    postNoticeWithFlag(repo.getRepoId(), task.getNoteid(), false);
    XLog.tag(logTag).d("「%s」[%s] Modify succeed", repo.getName(), task.getName());
    return onlinefile != null;
  }

  /**
   * Removes only the remote file; no local note data is changed here.
   */
  private boolean delete(CloudTask task, CloudRepository repo) throws DbxException, IOException {
    XLog.tag(logTag).d("「%s」[%s] Delete start running", repo.getName(), task.getName());
    boolean result = repo.getCloudStorage().delete(repo.resolveRemotePath(task.getName()));
    XLog.tag(logTag).d("「%s」[%s] Delete succeed", repo.getName(), task.getName());
    return result;
  }

  /**
   * Uploads a locally cached file to the task's path. A missing cache file returns false before
   * any storage call.
   */
  private boolean modifyFile(CloudTask task, CloudRepository repo) throws DbxException, IOException {
    XLog.tag(logTag).d("「%s」[%s] Modify file start running", repo.getName(), task.getName());
    File cachefile = new File(task.getCachefile());
    if (!cachefile.exists()) {
      XLog.tag(logTag)
          .d("「%s」[%s] Modify file failed,cause cache file [%s] is not exist", repo.getName(),
              task.getName(), task.getCachefile());
      return false;
    }
    InputStream uploadstream = new FileInputStream(cachefile);
    File taskNote = new File(task.getName());
    String parentpath = taskNote.getParent();
    RemoteFile onlinefile;
    try {
      /**
       * 尝试修正文件名的父目录
       */
      if(!repo.getCloudStorage().exists( repo.resolveRemotePath(parentpath))){
        repo.getCloudStorage().createFolder(repo.resolveRemotePath(parentpath));
      }

      onlinefile = repo.getCloudStorage().upload(uploadstream, repo.resolveRemotePath(task.getName()));
    }
    finally {
      // The stream is closed even when folder creation or upload throws. The cache file is deleted
      // only when the upload returned without an exception, even if it gave back null.
      uploadstream.close();
    }
    cachefile.delete();
    XLog.tag(logTag).d("「%s」[%s] Modify file succeed", repo.getName(), task.getName());
    return onlinefile != null;
  }

  private boolean deleteFile(CloudTask task, CloudRepository repo) throws DbxException, IOException {
    XLog.tag(logTag).d("「%s」[%s] Delete file start running", repo.getName(), task.getName());
    boolean result = repo.getCloudStorage().delete(repo.resolveRemotePath(task.getName()));
    XLog.tag(logTag).d("「%s」[%s] Delete file succeed", repo.getName(), task.getName());
    return result;
  }

  /**
   * True while CloudSyncManager still lists the repository as pending; syncAll uses a false result
   * as its signal to stop.
   */
  private boolean isRepoAlive(CloudRepository repo) {
    return CloudSyncManager.isPending(repo.getRepoId());
  }

  /**
   * Full sync. It ensures the assets folder, lists remote notes and assets, deletes local notes
   * whose names vanished remotely, downloads every asset, then fetches each note that is new or
   * whose time differs.
   */
  private void syncAll(CloudRepository repo) throws DbxException, IOException {

    RemoteStorage storage = repo.getCloudStorage();

    if (!storage.exists(repo.resolveRemotePath("assets"))) {
      storage.createFolder(repo.resolveRemotePath("assets"));
    }

    XLog.tag(logTag).d("「%s」Start download meta", repo.getName());
    storage.prepare(repo.getPath());

    // Only files accepted by CloudRepository.textFilter count as notes; assets are listed
    // unfiltered from the assets subfolder.
    List<RemoteFile> onlineMetas = storage.list(repo.getPath(), CloudRepository.textFilter);
    List<RemoteFile> onlineAssets = storage.list(FileUtils.join(repo.getPath(), "assets"),null);
    List<String> removedFile = findRemovedNames(repo, onlineMetas);

    int total = 0;
    // For example, 10 notes, 3 assets and 2 removed names give a total of 15. index counts only
    // assets and notes as they are processed.
    total += onlineMetas.size() + onlineAssets.size() + removedFile.size();

    // Removed notes are deleted and announced before any download starts.
    for (String name : removedFile) {
      NoteMeta meta = NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), name);
      if (meta != null) {
        NoteMetaStore.deleteNote(meta.getNoteID());
        postDeleteNotice(repo.getRepoId(), meta.getNoteID());
        XLog.tag(logTag).d("「%s」[%s] Delete removed note", repo.getName(), meta.getName());
      }
    }

    XLog.tag(logTag).d("「%s」Start download Assets", repo.getName());
    int index = 0;

    /**
     * 下载之前所有的assets
     */
    for (RemoteFile assetfile : onlineAssets) {
      // A repository that is no longer pending stops the sync; only a removed one has its local
      // notes deleted (a sync cancelled for lack of network keeps them). The same check runs
      // before every note.
      if (!isRepoAlive(repo)) {
        if (RepositoryDbMigrator.findRepositoryById(repo.getRepoId()) == null)
          NoteMetaStore.deleteByRepository(repo.getRepoId());
        XLog.tag(logTag).d("「%s」Repository skip init cause the repo has be killed",
            repo.getName());
        return;
      }
      index++;
      postProgress(repo.getRepoId(), index, total);
      repo.downloadAsset(assetfile.getName());
    }

    /**
     * 按修改时间降序排序任务
     */
    Collections.sort(onlineMetas, new Comparator() {

      @Override public int compare(Object lhs, Object rhs) {
        return compareModifyTime((RemoteFile) lhs, (RemoteFile) rhs);
      }

      public int compareModifyTime(RemoteFile lhs, RemoteFile rhs) {
        if (lhs.getModifiedTime() < rhs.getModifiedTime()) {
          return 1;
        }
        if (lhs.getModifiedTime() > rhs.getModifiedTime()) {
          return -1;
        }
        return 0;
      }
    });

    for (RemoteFile onlineMeta : onlineMetas) {

      if (!isRepoAlive(repo)) {
        if (RepositoryDbMigrator.findRepositoryById(repo.getRepoId()) == null)
          NoteMetaStore.deleteByRepository(repo.getRepoId());
        XLog.tag(logTag).d("「%s」Repository skip init cause the repo has be killed",
            repo.getName());
        return;
      }
      index++;
      postProgress(repo.getRepoId(), index, total);

      boolean needUpdate = false;
      boolean infoChange = false;

      NoteMeta meta =
          NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), onlineMeta.getName());
      // A remote name with no local note gets a fresh id from newNote and is flagged as an info
      // change, so listeners can add it.
      if (meta == null) {
        NoteEntry note = repo.newNote();
        meta = new NoteMeta();
        meta.setNoteID(note.getId());
        meta.setRepositoryID(repo.getRepoId());
        meta.setName(onlineMeta.getName());
        infoChange = true;
        needUpdate = true;
        XLog.tag(logTag).d("「%s」[%s] Download new note", repo.getName(), onlineMeta.getName());
      } else if (meta.getModifyTime() != onlineMeta.getModifiedTime()) {
        postNotice(repo.getRepoId(), meta.getNoteID());
        needUpdate = true;
        XLog.tag(logTag).d("「%s」[%s] Override note", repo.getName(), meta.getName());
      }

      if (needUpdate) {
        String text = repo.fetchContent(onlineMeta.getName());
        // A null fetch is stored as an empty note, so parsing and saving still run.
        if (text == null) {
          text = "";
        }
        TagList tags = NoteInfoParser.parse(text);
        NoteContent content = new NoteContent();
        content.setContent(text);
        meta.setModifyTime(onlineMeta.getModifiedTime());
        meta.setDescription(tags.rawValue);
        meta.setImage(tags.joinItems());
        meta.setNotecontent(content);
        // Order matters: the old content is removed, then the new content and meta are saved, and
        // only then is the notice posted.
        NoteMetaStore.deleteNoteContent(meta.getNoteID());

        //解析跟多数据为string，并存于数据库
        NoteMetaBlock metainfo = NoteMetaBlock.parse(text);
        // When parse returns null, an existing note keeps its previous metastring.
        if(metainfo != null){
          meta.setMetastring(metainfo.toString());
        }
        content.save();
        meta.save();
        postNoticeWithFlag(repo.getRepoId(), meta.getNoteID(), infoChange);
        XLog.tag(logTag).d("「%s」[%s] Sync one note over", repo.getName(), meta.getName());
      }
    }
  }

  /**
   * Collects the local note names for the repository and the remote names, then returns
   * DescriptionFormatter.difference of the two. syncAll deletes the local note for each returned
   * name.
   */
  private List<String> findRemovedNames(CloudRepository repo, List<RemoteFile> remoteFiles) {
    List<String> currentNames = new ArrayList<>();
    List<String> onlineNames = new ArrayList<>();
    List<NoteMeta> metas = NoteMetaStore.findNames(repo.getRepoId());
    for (NoteMeta entry : metas) {
      currentNames.add(entry.getName());
    }
    for (RemoteFile file : remoteFiles) {
      onlineNames.add(file.getName());
    }
    return DescriptionFormatter.difference(currentNames, onlineNames);
  }

  /**
   * Each poster wraps the ids in a different TaskResult factory; posting goes to the shared RxBus
   * instance.
   */
  private void postProgress(String repoId, int index, int total) {
    RxBus.getInstance().post(TaskResult.createWithProgress(repoId, index, total));
  }

  private void postNotice(String repoId, String noteId) {
    RxBus.getInstance().post(TaskResult.createWithMessage(repoId, noteId));
  }

  private void postNoticeWithFlag(String repoId, String noteId, boolean infoChange) {
    RxBus.getInstance().post(TaskResult.createWithFlag(repoId, noteId, infoChange));
  }

  private void postDeleteNotice(String repoId, String noteId) {
    RxBus.getInstance().post(TaskResult.createWithPayload(repoId, noteId));
  }

  /**
   * Prefers the server's time for the file. A null result or any exception falls back to the
   * device clock in milliseconds. That value may not match later server times, so the next full
   * sync's inequality check can then re-fetch the note.
   */
  private long resolveModifyTime(RemoteStorage storage, String filename) {
    try {
      RemoteFile file = storage.getFileInfo(filename);
      if (file != null) {
        XLog.tag(logTag).d("update modify time by server [%s]", filename);
        return file.getModifiedTime();
      }
    }
    catch (Exception e) {
      // fall back to the local time below
    }
    XLog.tag(logTag).d("update modify time by local [%s]", filename);
    return System.currentTimeMillis();
  }
}
