/*
 * Builds one application version and sends it to the server through RestConnection, as a full
 * archive upload, a binary diff of two archives, or a simple diff against a file listing of an
 * older version. Callers set options with the chaining setters and then call execute(). That
 * method prepares the input: it packs a directory when full is set, checks that a plain file opens
 * as a zip, and overrides or creates liverebel.xml when an id is set. It then hands off to the
 * protected execute overload, which picks the upload strategy. Temp archives and diff files are
 * deleted in finally blocks, and a server Conflict whose message contains "already exists" becomes
 * DuplicationException.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.DuplicationException;
import com.talnolio.liverebel.api.Upload;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.VersionInfo;
import com.talnolio.liverebel.api.shaded.apache.commons.io.FileUtils;
import com.talnolio.liverebel.api.shaded.apache.commons.io.IOUtils;
import com.talnolio.liverebel.api.shaded.slf4j.Logger;
import com.talnolio.liverebel.api.shaded.slf4j.LoggerFactory;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;
import com.talnolio.liverebel.api.utils.StringUtils;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.OverrideLiveRebelXmlUtil;
import com.talnolio.liverebel.util.SanitizeHelper;
import com.talnolio.liverebel.util.ZipDiffUtil;
import com.talnolio.liverebel.util.diff.simple.VersionListing;
import com.talnolio.liverebel.util.diff.simple.ZipSimpleDiffUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UploadImpl implements Upload {

  private static final Logger log = LoggerFactory.getLogger(UploadImpl.class);

  private CommandCenter center;
  private RestConnection connection;
  private final JsonParser parser;
  private File file;
  private String applicationId;
  private String versionId;
  private boolean verbose;
  /**
   * When true, every diff strategy is skipped and the whole archive is posted.
   */
  private boolean full;
  /**
   * Optional local old version, either an archive or a directory, used as the diff base; when
   * null, baseVersionId or the server's latest version is used instead.
   */
  private File baseArchive;
  private String baseVersionId;

  public UploadImpl(CommandCenter center, RestConnection connection, JsonParser parser, boolean verbose, File file) {
    this.center = center;
    this.connection = connection;
    this.parser = parser;
    this.file = file;
    this.verbose = verbose;
  }

  /**
   * Returns whatever the protected execute overload returns; the prepared input is only valid for
   * the duration of that call.
   */
  @Override
  public UploadInfo execute() throws DuplicationException, IOException {
    // we need to keep track of temp dirs/files
    // for delete quietly after operation is executed
    Collection<File> tempFiles = new ArrayList<File>();

    File newVersion;
    if (file.isDirectory()) {
      // A directory is packed only for a full upload; otherwise it stays a directory so the simple
      // diff can read it in place.
      if (full) {
        newVersion = packDirectory(file);
        tempFiles.add(newVersion);
      }
      else {
        newVersion = file;
      }
    }
    else {
      // Non-directory input is accepted only if it opens as a ZipFile.
      if (!isValidArchive(file)) {
        throw new IllegalArgumentException("Invalid file - only acrhives are allowed.");
      }
      newVersion = file;
    }

    LiveRebelXml newLiveRebelXml = LiveApplicationUtil.findLiveRebelXml(newVersion);

    // For an archive, a temp copy with a rewritten liverebel.xml is made and read back. For a
    // directory, only the in-memory descriptor changes and the files on disk keep their own
    // liverebel.xml; a directory without one needs both ids.
    if (applicationId != null || versionId != null) {
      if (newVersion.isFile()) {
        // temp copy of the archive with liverebel.xml overridden or created
        newVersion = OverrideLiveRebelXmlUtil.overrideOrCreateXML(newVersion, applicationId, versionId);
        tempFiles.add(newVersion);
        newLiveRebelXml = LiveApplicationUtil.findLiveRebelXml(newVersion);
      }
      else if (newLiveRebelXml != null || applicationId != null && versionId != null) {
        newLiveRebelXml = new LiveRebelXml(applicationId != null ? applicationId : newLiveRebelXml.getApplicationId(),
                                           versionId != null ? versionId : newLiveRebelXml.getVersionId());
      }
    }

    // Reached with null when no liverebel.xml was found in the input and no override replaced it.
    if (newLiveRebelXml == null) {
      throw new IllegalArgumentException("Valid 'liverebel.xml' not found from the "
                                             + (newVersion.isDirectory() ? "directory" : "archive") + ".");
    }

    // Only the packed directory and the overridden copy are in tempFiles, so the caller's own file
    // is never deleted, even if the upload throws.
    try {
      return execute(newVersion, newLiveRebelXml, baseArchive, baseVersionId);
    }
    finally {
      // delete all temp files
      if (!tempFiles.isEmpty()) {
        for (File tempFile : tempFiles) {
          FileUtils.deleteQuietly(tempFile);
        }
      }
    }
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public File getBaseArchive() {
    return baseArchive;
  }

  @Override
  public String getBaseVersionId() {
    return baseVersionId;
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public String getVersionId() {
    return versionId;
  }

  @Override
  public boolean isFull() {
    return full;
  }

  @Override
  public Upload setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  @Override
  public Upload setBaseArchive(File baseArchive) {
    this.baseArchive = baseArchive;
    return this;
  }

  @Override
  public Upload setBaseVersionId(String baseVersionId) {
    this.baseVersionId = baseVersionId;
    return this;
  }

  @Override
  public Upload setFull(boolean full) {
    this.full = full;
    return this;
  }

  @Override
  public Upload setVersionId(String versionId) {
    this.versionId = versionId;
    return this;
  }

  /**
   * Strategy order: full upload; binary diff when both versions are archives; otherwise a listing
   * of the old version is built from the old archive, the old directory, the server listing for
   * oldVersionId, or the server's latest version. Example: directory input with baseVersionId
   * "1.0" and no base archive fetches the listing for 1.0. If that listing is not found, the
   * directory is packed and uploaded in full.
   */
  protected UploadInfo execute(File newVersion, LiveRebelXml newLiveRebelXml,
                               File oldVersion, String oldVersionId)
      throws DuplicationException, IOException
  {
    VersionListing oldVersionListing = null;
    if (full) {
      // When full is set, execute() has already packed a directory input, so newVersion is an
      // archive here.
      return performFullUpload(newVersion);
    }
    else if (oldVersion != null && oldVersion.isFile() && newVersion.isFile()) {
      // if old version is file then we do binary diff
      return performBinaryDiffUpload(oldVersion, newVersion, newLiveRebelXml);
    }
    else if (oldVersion != null && oldVersion.isFile() && newVersion.isDirectory()) {
      oldVersionListing = VersionListing.createFrom(oldVersion);
    }
    else if (oldVersion != null && oldVersion.isDirectory()) {
      oldVersionListing = VersionListing.createFromDirectory(oldVersion);
    }
    else if (oldVersionId != null) {
      oldVersionListing = loadVersionListing(newLiveRebelXml.getApplicationId(), oldVersionId);
    }
    else {
      oldVersionListing = loadLatestVersionListing(newLiveRebelXml.getApplicationId());
    }

    if (oldVersionListing != null) {
      // we have listing of the old version so we can perform simple diff
      return performSimpleDiffUpload(newVersion, newLiveRebelXml, oldVersionListing);
    }
    else {
      // we don't know the base version so we fall back to full version
      if (newVersion.isDirectory()) {
        // zipping a directory (new version is in directory format) into temp file
        File newVersionArchived = null;
        try {
          newVersionArchived = packDirectory(newVersion);
          return performFullUpload(newVersionArchived);
        }
        finally {
          // deleteQuietly accepts null, which covers a failure inside packDirectory before the
          // temp file is assigned.
          FileUtils.deleteQuietly(newVersionArchived);
        }
      }
      else {
        // new version is already in archive format
        return performFullUpload(newVersion);
      }
    }
  }

  /**
   * Both ids are path-encoded into the GET request, and the JSON reply is wrapped as a
   * VersionListing.
   */
  protected VersionListing getVersionListing(String applicationId, String versionId) {
    String response = connection.get("apps/" + URLEncodingUtil.encodeForRequestPath(applicationId) + "/"
        + URLEncodingUtil.encodeForRequestPath(versionId) + "/listing");
    return new VersionListing(parser.parseJSONObject(response));
  }

  /**
   * Opening the zip is the only check; any exception means invalid, and a failure while closing is
   * ignored.
   */
  protected boolean isValidArchive(File archive) {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(archive);
    }
    catch (Exception ignore) {
      return false;
    }
    finally {
      try {
        if (zipFile != null) zipFile.close();
      }
      catch (IOException ignore) {
      }
    }
    return true;
  }

  /**
   * Returns null when the application is unknown or has no latest version, which makes the caller
   * fall back to a full upload.
   */
  protected VersionListing loadLatestVersionListing(String applicationId) {
    // find out the latest version files
    VersionListing latestVersionListing = null;
    ApplicationInfo application = center.getApplication(applicationId);
    if (application != null) {
      VersionInfo latestVersion = application.getLatestVersion();
      if (latestVersion != null) {
        latestVersionListing = loadVersionListing(applicationId, latestVersion.getId());
      }
    }
    return latestVersionListing;
  }

  /**
   * Only NotFound is swallowed and turned into null; other request failures propagate.
   */
  protected VersionListing loadVersionListing(String applicationId, String versionId) {
    VersionListing versionListing = null;
    try {
      versionListing = getVersionListing(applicationId, versionId);
    }
    catch (NotFound ignore) {
    }
    return versionListing;
  }

  /**
   * The base version id comes from the old archive's liverebel.xml, not from baseVersionId.
   */
  protected UploadInfo performBinaryDiffUpload(File oldVersion, File newVersion, LiveRebelXml newLiveRebelXml) throws IOException {
    // old version is archive file, new version is archive file too
    LiveRebelXml oldLiveRebelXml = LiveApplicationUtil.findLiveRebelXml(oldVersion);
    // old archive name and new archive name must match
    if (!oldLiveRebelXml.getApplicationId().equals(newLiveRebelXml.getApplicationId())) {
      throw new IllegalArgumentException("Application names must match in both archives, currently: '" +
                                             oldLiveRebelXml.getApplicationId() + "' and '" + newLiveRebelXml.getApplicationId() + "'");
    }
    String applicationId = oldLiveRebelXml.getApplicationId();
    String oldVersionId = oldLiveRebelXml.getVersionId();
    String newVersionId = newLiveRebelXml.getVersionId();

    if (verbose) {
      log.info("Creating archive diff for application {} between versions {} and {}",
               new Object[]{applicationId, oldVersionId, newVersionId});
    }

    // The temp file name is derived from the sanitized "app-version_" prefix and ends in ".diff".
    File diffFile = File.createTempFile(SanitizeHelper.sanitizeShort(applicationId + "-" + newVersionId + "_"), ".diff");
    ZipOutputStream diffStream = null;
    try {
      diffStream = new ZipOutputStream(new FileOutputStream(diffFile));
      ZipDiffUtil.makeDiff(oldVersion, newVersion, diffStream);
      diffStream.close();
      return upload(applicationId, oldVersionId, diffFile);
    }
    finally {
      FileUtils.deleteQuietly(diffFile);
      IOUtils.closeQuietly(diffStream);
    }
  }

  /**
   * Posts the whole archive as the "file" parameter; the JSON reply supplies the stored
   * application and version ids.
   */
  protected UploadInfo performFullUpload(File newVersion) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("file", newVersion);

    String response;

    try {
      response = connection.post("apps/upload", params);
    }
    catch (Conflict ex) {
      // rethrow liverebel original exception
      if (ex.getMessage().contains("already exists")) {
        throw new DuplicationException(ex.getMessage());
      }
      else {
        throw ex;
      }
    }

    return new UploadInfoImpl(parser.parseJSONObject(response));
  }

  /**
   * The new listing is taken from newLiveRebelXml and the new version's contents, and its
   * application id must equal that of the old listing.
   */
  protected UploadInfo performSimpleDiffUpload(File newVersion, LiveRebelXml newLiveRebelXml,
                                               VersionListing oldVersionListing) throws IOException {
    VersionListing newVersionListing = VersionListing.createFrom(newLiveRebelXml, newVersion);
    if (!oldVersionListing.getApplicationId().equals(newVersionListing.getApplicationId())) {
      throw new IllegalArgumentException("Application names must match in both archives, currently: '" +
                                             oldVersionListing.getApplicationId() + "' and '" + newVersionListing.getApplicationId() + "'");
    }
    String applicationId = oldVersionListing.getApplicationId();
    String oldVersionId = oldVersionListing.getVersionId();
    String newVersionId = newVersionListing.getVersionId();

    if (verbose) {
      log.info("Creating archive diff for application {} between versions {} and {}",
               new Object[]{applicationId, oldVersionId, newVersionId});
    }

    File diffFile = null;
    try {
      diffFile = File.createTempFile(SanitizeHelper.sanitizeShort(applicationId + "-" + newVersionId + "_"), ".diff");
      ZipOutputStream diffOutputStream = null;
      try {
        // The inner finally closes the zip stream before the upload, so the posted diff file is
        // complete.
        diffOutputStream = new ZipOutputStream(new FileOutputStream(diffFile));
        ZipSimpleDiffUtil.makeDiff(newVersion, newLiveRebelXml, oldVersionListing, newVersionListing, diffOutputStream);
      }
      finally {
        IOUtils.closeQuietly(diffOutputStream);
      }

      return uploadSimpleDiff(applicationId, oldVersionId, newVersionId, diffFile);
    }
    finally {
      FileUtils.deleteQuietly(diffFile);
    }
  }

  /**
   * Posts the diff with the application id and base version, each trimmed to null when blank; the
   * new version id is not sent as a parameter.
   */
  protected UploadInfo upload(String applicationId, String fromVersion, File diff) throws DuplicationException {
    // Rejects a missing diff before any request is made.
    if (!diff.isFile()) {
      throw new IllegalArgumentException("File not found: " + diff);
    }

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("appId", StringUtils.trimToNull(applicationId));
    params.put("from", StringUtils.trimToNull(fromVersion));
    params.put("diff", diff);

    try {
      String response = connection.post("apps/upload-diff", params);
      return new UploadInfoImpl(parser.parseJSONObject(response));
    }
    catch (Conflict ex) {
      // rethrow liverebel original exception
      if (ex.getMessage().contains("already exists")) {
        throw new DuplicationException(ex.getMessage());
      }
      else {
        throw ex;
      }
    }
  }

  /**
   * Same request shape as upload, but to the simple-diff endpoint, and it also sends the new
   * version id as verId.
   */
  protected UploadInfo uploadSimpleDiff(String applicationId,
                                        String oldVersionId,
                                        String newVersionId,
                                        File diff) throws DuplicationException {
    if (!diff.isFile()) {
      throw new IllegalArgumentException("File not found: " + diff);
    }

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("appId", StringUtils.trimToNull(applicationId));
    params.put("from", StringUtils.trimToNull(oldVersionId));
    params.put("verId", StringUtils.trimToNull(newVersionId));
    params.put("diff", diff);

    try {
      String response = connection.post("apps/upload-simple-diff", params);
      return new UploadInfoImpl(parser.parseJSONObject(response));
    }
    catch (Conflict ex) {
      // rethrow liverebel original exception
      if (ex.getMessage().contains("already exists")) {
        throw new DuplicationException(ex.getMessage());
      }
      else {
        throw ex;
      }
    }
  }

  /**
   * Creates an archive of the directory in a new temp file.
   *
   * @param directory
   *            - directory to zip
   * @return temp file
   * @throws IOException
   *             - if creating temp file into the default temporary-file directory fails
   */
  private File packDirectory(File directory) throws IOException {
    // A null suffix makes createTempFile use ".tmp", so the file is named like lr_123.tmp in the
    // default temp directory; the caller owns it and must delete it.
    File tempFile = File.createTempFile("lr_", null);
    ZipUtil.pack(directory, tempFile);
    return tempFile;
  }

}
