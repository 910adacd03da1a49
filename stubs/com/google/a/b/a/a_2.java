/*
 * Stand-in for the Google Drive v3 client (Drive), ProGuard-renamed. Google Drive can't be reached
 * here, so this is a small working replacement of the service, in process: one store of files,
 * their content and a log of changes, shared by every client built in the process for as long as
 * it runs. Each request first signs in through the client's credential. It hands out copies, not
 * its own records.
 */
package com.google.a.b.a;

import com.google.a.b.a.a.b;
import com.google.a.b.a.a.c;
import com.google.a.b.a.a.d;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;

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

public class a_2 {
    /**
     * Builder: {@code new a(transport, jsonFactory, credential).i(applicationName).a()}.
     */
    public static class a {
        private final com.google.a.a.b.a.a.b.a.a credential;

        public a(HttpTransport transport, JsonFactory jsonFactory,
                 com.google.a.a.b.a.a.b.a.a credential) {
            this.credential = credential;
        }

        public a i(String applicationName) {
            return this;
        }

        public a_2 a() {
            return new a_2(credential);
        }
    }

    private static final int PAGE_SIZE = 100;

    /** Query clauses: 'ID' in parents, or a field compared with = or != to a value. */
    private static final Pattern CLAUSE = Pattern.compile("'(.*)' in parents|(name|mimeType|trashed)(!?=)'?(.*?)'?");

    // The store; it is locked through FILES
    private static final Map<String, c> FILES = new LinkedHashMap<>();
    private static final Map<String, byte[]> CONTENTS = new HashMap<>();
    /** IDs of the files changed, in order; a page token is a position in it. */
    private static final List<String> CHANGES = new ArrayList<>();

    private final com.google.a.a.b.a.a.b.a.a credential;

    private a_2(com.google.a.a.b.a.a.b.a.a credential) {
        this.credential = credential;
    }

    public Files k() {
        return new Files();
    }

    public Changes j() {
        return new Changes();
    }

    public class Files {
        public FileList a() {
            return new FileList();
        }

        public Write a(c metadata) {
            return new Write(null, metadata, null);
        }

        public Write a(c metadata, FileContent content) {
            return new Write(null, metadata, content);
        }

        public Write a(String fileId, c metadata) {
            return new Write(fileId, metadata, null);
        }

        public Write a(String fileId, c metadata, FileContent content) {
            return new Write(fileId, metadata, content);
        }

        public Get a(String fileId) {
            return new Get(fileId);
        }
    }

    public class FileList {
        private String q;
        private String pageToken;

        public FileList d(String q) {
            this.q = q;
            return this;
        }

        /** The stand-in always answers with whole files. */
        public FileList a(String fields) {
            return this;
        }

        public FileList c(String pageToken) {
            this.pageToken = pageToken;
            return this;
        }

        public d i() throws IOException {
            credential.signIn();
            synchronized (FILES) {
                List<c> found = new ArrayList<>();
                for (c file : FILES.values()) {
                    if (matches(file)) {
                        found.add(new c(file));
                    }
                }
                int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
                int to = Math.min(found.size(), from + PAGE_SIZE);
                return new d(found.subList(from, to), to < found.size() ? String.valueOf(to) : null);
            }
        }

        private boolean matches(c file) throws HttpResponseException {
            for (String clause : q.split(" and ")) {
                Matcher matcher = CLAUSE.matcher(clause.trim());
                if (!matcher.matches()) {
                    throw error(400, "Invalid query: " + clause);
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
        private final c metadata;
        private final FileContent content;

        Write(String fileId, c metadata, FileContent content) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.content = content;
        }

        /** The stand-in always answers with the whole file. */
        public Write a(String fields) {
            return this;
        }

        public c i() throws IOException {
            credential.signIn();
            byte[] bytes = content == null ? null : java.nio.file.Files.readAllBytes(content.getFile().toPath());
            synchronized (FILES) {
                c file = fileId == null ? new c() : FILES.get(fileId);
                if (file == null) {
                    throw error(404, "File not found: " + fileId);
                }
                if (fileId == null) {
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
                return new c(file);
            }
        }
    }

    public class Get {
        private final String fileId;

        Get(String fileId) {
            this.fileId = fileId;
        }

        /** Downloads the content; an empty file has no range to send, as on the real service. */
        public void a(OutputStream outputStream) throws IOException {
            credential.signIn();
            byte[] bytes;
            synchronized (FILES) {
                if (!FILES.containsKey(fileId)) {
                    throw error(404, "File not found: " + fileId);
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
        public StartPageTokenRequest a() {
            return new StartPageTokenRequest();
        }

        public ChangeList a(String pageToken) {
            return new ChangeList(pageToken);
        }
    }

    public class StartPageTokenRequest {
        public StartPageToken i() throws IOException {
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

        public String a() {
            return token;
        }
    }

    public class ChangeList {
        private final String pageToken;

        ChangeList(String pageToken) {
            this.pageToken = pageToken;
        }

        /** The stand-in always answers with whole changes. */
        public ChangeList a(String fields) {
            return this;
        }

        /** Each change gives the file as it is now; no file is ever removed for good here. */
        public b i() throws IOException {
            credential.signIn();
            synchronized (FILES) {
                int from = Integer.parseInt(pageToken);
                int to = Math.min(CHANGES.size(), from + PAGE_SIZE);
                List<com.google.a.b.a.a.a> changes = new ArrayList<>();
                for (String id : CHANGES.subList(from, to)) {
                    changes.add(new com.google.a.b.a.a.a(id, new c(FILES.get(id)), false));
                }
                boolean last = to == CHANGES.size();
                return new b(changes, last ? String.valueOf(to) : null, last ? null : String.valueOf(to));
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
