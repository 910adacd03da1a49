/*
 * Stand-in for the Google Drive v3 client. Google Drive can't be reached here, so this is a small
 * working replacement of the service, in process: one store of files, their content and a log of
 * changes, shared by every client built in the process for as long as it runs. Each request first
 * signs in through the client's credential. It hands out copies, not its own records.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    /**
     * Builder: {@code new Builder(transport, jsonFactory, credential)
     * .setApplicationName(name).build()}.
     */
    public static class Builder {
        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       GoogleAccountCredential credential) {
            this.credential = credential;
        }

        /**
         * The name is ignored here, while the library's builder keeps it for its requests.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive(credential);
        }
    }

    private static final int PAGE_SIZE = 100;

    /** Query clauses: 'ID' in parents, or a field compared with = or != to a value. */
    private static final Pattern CLAUSE = Pattern.compile("'(.*)' in parents|(name|mimeType|trashed)(!?=)'?(.*?)'?");

    // The store; it is locked through FILES
    private static final Map<String, File> FILES = new LinkedHashMap<>();
    private static final Map<String, byte[]> CONTENTS = new HashMap<>();
    /** IDs of the files changed, in order; a page token is a position in it. */
    private static final List<String> CHANGES = new ArrayList<>();

    private final GoogleAccountCredential credential;

    private Drive(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public Files files() {
        return new Files();
    }

    public Changes changes() {
        return new Changes();
    }

    public class Files {
        public ListFiles list() {
            return new ListFiles();
        }

        public Write create(File metadata) {
            return new Write(null, metadata, null);
        }

        public Write create(File metadata, FileContent content) {
            return new Write(null, metadata, content);
        }

        public Write update(String fileId, File metadata) {
            return new Write(fileId, metadata, null);
        }

        public Write update(String fileId, File metadata, FileContent content) {
            return new Write(fileId, metadata, content);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }
    }

    public class ListFiles {
        private String q;
        private String pageToken;

        public ListFiles setQ(String q) {
            this.q = q;
            return this;
        }

        /** The stand-in always answers with whole files. */
        public ListFiles setFields(String fields) {
            return this;
        }

        public ListFiles setPageToken(String pageToken) {
            this.pageToken = pageToken;
            return this;
        }

        public FileList execute() throws IOException {
            credential.signIn();
            synchronized (FILES) {
                List<File> found = new ArrayList<>();
                for (File file : FILES.values()) {
                    if (matches(file)) {
                        found.add(new File(file));
                    }
                }
                // A page token here is the index of the first file of the page, whereas Drive's
                // tokens are opaque strings to be passed back unchanged.
                int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
                int to = Math.min(found.size(), from + PAGE_SIZE);
                return new FileList(found.subList(from, to), to < found.size() ? String.valueOf(to) : null);
            }
        }

        private boolean matches(File file) throws HttpResponseException {
            // Only clauses joined by and, of the forms the pattern allows, are understood here;
            // Drive's query language also has or, not, contains and more, which get a 400 here.
            for (String clause : q.split(" and ")) {
                Matcher matcher = CLAUSE.matcher(clause.trim());
                if (!matcher.matches()) {
                    throw error(HttpStatusCodes.STATUS_CODE_BAD_REQUEST, "Invalid query: " + clause);
                }
                if (matcher.group(1) != null) {
                    if (!file.parents.contains(matcher.group(1))) {
                        return false;
                    }
                    continue;
                }
                String field = matcher.group(2);
                Object value = field.equals("name") ? file.name : field.equals("mimeType") ? file.mimeType : file.trashed;
                if (String.valueOf(value).equals(matcher.group(4)) != matcher.group(3).equals("=")) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Creates a file (no id) or updates one: applies the metadata that is set and the content. */
    public class Write {
        private final String fileId;
        private final File metadata;
        private final FileContent content;

        Write(String fileId, File metadata, FileContent content) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.content = content;
        }

        /** The stand-in always answers with the whole file. */
        public Write setFields(String fields) {
            return this;
        }

        public File execute() throws IOException {
            credential.signIn();
            byte[] bytes = content == null ? null : java.nio.file.Files.readAllBytes(content.getFile().toPath());
            synchronized (FILES) {
                File file = fileId == null ? new File() : FILES.get(fileId);
                if (file == null) {
                    throw error(HttpStatusCodes.STATUS_CODE_NOT_FOUND, "File not found: " + fileId);
                }
                if (fileId == null) {
                    // IDs here are file1, file2 and so on, counted from the store's size, whereas
                    // Drive makes its own opaque IDs.
                    file.id = "file" + (FILES.size() + 1);
                    file.parents = Collections.singletonList("root");
                    file.trashed = false;
                    file.modifiedTime = new DateTime(System.currentTimeMillis());
                    FILES.put(file.id, file);
                }
                if (metadata.name != null) {
                    file.name = metadata.name;
                }
                if (metadata.mimeType != null) {
                    file.mimeType = metadata.mimeType;
                }
                // On update, parents are replaced from the metadata here, whereas Drive's update
                // does not take parents in the body and moves files through addParents and
                // removeParents.
                if (metadata.parents != null) {
                    file.parents = new ArrayList<>(metadata.parents);
                }
                if (metadata.trashed != null) {
                    file.trashed = metadata.trashed;
                }
                if (metadata.modifiedTime != null) {
                    file.modifiedTime = metadata.modifiedTime;
                }
                if (bytes != null) {
                    CONTENTS.put(file.id, bytes);
                    file.headRevisionId = "rev" + CHANGES.size();
                    file.md5Checksum = md5(bytes);
                }
                CHANGES.add(file.id);
                return new File(file);
            }
        }
    }

    public class Get {
        private final String fileId;

        Get(String fileId) {
            this.fileId = fileId;
        }

        /** Downloads the content; an empty file has no range to send, as on the real service. */
        public void executeMediaAndDownloadTo(OutputStream outputStream) throws IOException {
            credential.signIn();
            byte[] bytes;
            synchronized (FILES) {
                if (!FILES.containsKey(fileId)) {
                    throw error(HttpStatusCodes.STATUS_CODE_NOT_FOUND, "File not found: " + fileId);
                }
                bytes = CONTENTS.get(fileId);
            }
            if (bytes == null || bytes.length == 0) {
                throw error(416, "Requested range not satisfiable");
            }
            outputStream.write(bytes);
        }
    }

    public class Changes {
        public GetStartPageToken getStartPageToken() {
            return new GetStartPageToken();
        }

        public ListChanges list(String pageToken) {
            return new ListChanges(pageToken);
        }
    }

    public class GetStartPageToken {
        public StartPageToken execute() throws IOException {
            credential.signIn();
            synchronized (FILES) {
                return new StartPageToken(String.valueOf(CHANGES.size()));
            }
        }
    }

    public static class StartPageToken {
        private final String token;

        StartPageToken(String token) {
            this.token = token;
        }

        public String getStartPageToken() {
            return token;
        }
    }

    public class ListChanges {
        private final String pageToken;

        ListChanges(String pageToken) {
            this.pageToken = pageToken;
        }

        /** The stand-in always answers with whole changes. */
        public ListChanges setFields(String fields) {
            return this;
        }

        /** Each change gives the file as it is now; no file is ever removed for good here. */
        public ChangeList execute() throws IOException {
            credential.signIn();
            synchronized (FILES) {
                int from = Integer.parseInt(pageToken);
                int to = Math.min(CHANGES.size(), from + PAGE_SIZE);
                List<Change> changes = new ArrayList<>();
                for (String id : CHANGES.subList(from, to)) {
                    changes.add(new Change(id, new File(FILES.get(id)), false));
                }
                boolean last = to == CHANGES.size();
                return new ChangeList(changes, last ? String.valueOf(to) : null, last ? null : String.valueOf(to));
            }
        }
    }

    private static HttpResponseException error(int statusCode, String message) {
        return new HttpResponseException.Builder(statusCode, message, new HttpHeaders()).build();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
