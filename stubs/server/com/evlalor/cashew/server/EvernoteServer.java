/*
 * Stand-in for Evernote's service (the host that services.evernote names), which can't be reached here: an
 * HTTP handler that BackendServer runs on loopback under /evernote, speaking Thrift over HTTP with
 * evernote-api's own protocol classes (TBinaryProtocol over the request body and the reply). It answers the
 * calls the app makes: UserStore.getUser at /edam/user; NoteStore listNotebooks, findNotes, getNote,
 * getResourceData, createNotebook and createNote at each account's shard, /shard/<shardId>/notestore; and a
 * plain sign-in, GET /oauth?oauth_consumer_key=K&oauth_signature_method=PLAINTEXT&oauth_signature=SECRET%26,
 * which gives a new token for the account signed in on Evernote's web page (the first account of the data, or
 * the one signInAs names; none: the user declines) as the form fields oauth_token, edam_noteStoreUrl,
 * edam_webApiUrlPrefix and edam_userId. Accounts (with a developer token), their notebooks, notes and
 * resources come from the data file evernote.json (resource bodies from files of the data folder) and from the
 * create calls. Errors are EDAM exceptions: an unknown token or one used at another shard INVALID_AUTH, a
 * revoked one AUTH_EXPIRED, a missing or badly formed field BAD_DATA_FORMAT, a notebook name in use
 * DATA_CONFLICT, content that is not an en-note ENML_VALIDATION, an unknown guid EDAMNotFoundException.
 */
package com.evlalor.cashew.server;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/** Thrift-over-HTTP stand-in for Evernote's UserStore and NoteStore; see the head comment. */
public final class EvernoteServer {

    private static final class Account {
        User user;
        String defaultNotebook;
        String developerToken;
    }

    private final File dataDir;
    private final Map<String, String> consumers = new HashMap<String, String>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Set<String> revoked = new HashSet<String>();
    private final Map<String, Notebook> notebooks = new LinkedHashMap<String, Notebook>();
    private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
    private final Map<String, Integer> owners = new HashMap<String, Integer>();
    private final List<String> requestLog = new ArrayList<String>();
    private Account webUser;
    /**
     * One update counter serves every account here, so update sequence numbers rise across all
     * accounts together, whereas Evernote keeps a separate sequence for each account.
     */
    private int updateCount = 0;

    /** Accounts, notebooks, notes and resources of dataDir/evernote.json, if it exists. */
    public EvernoteServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        File file = new File(dataDir, "evernote.json");
        if (file.isFile()) {
            load(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
    }

    //--- Helpers for tests ---------------------------------------------------------------------------------------

    /** The account the next sign-in gives; null: the user declines access. */
    public synchronized void signInAs(String username) {
        webUser = username == null ? null : accounts.get(username);
    }

    /** Revokes every token given so far to the account (the user removed the app's access). */
    public synchronized void revokeTokens(String username) {
        for (Map.Entry<String, Account> t : tokens.entrySet()) {
            if (t.getValue().user.getUsername().equals(username)) {
                revoked.add(t.getKey());
            }
        }
    }

    /** The account's notebooks by name. */
    public synchronized Map<String, Notebook> getNotebooks(String username) {
        Map<String, Notebook> found = new LinkedHashMap<String, Notebook>();
        for (Notebook notebook : notebooks.values()) {
            if (owners.get(notebook.getGuid()) == accounts.get(username).user.getId()) {
                found.put(notebook.getName(), notebook);
            }
        }
        return found;
    }

    /** The account's notes by title, with content and resource bodies. */
    public synchronized Map<String, Note> getNotes(String username) {
        Map<String, Note> found = new LinkedHashMap<String, Note>();
        for (Note note : notes.values()) {
            if (owners.get(note.getGuid()) == accounts.get(username).user.getId()) {
                found.put(note.getTitle(), note);
            }
        }
        return found;
    }

    /** The account's developer token, as the data file gives it. */
    public synchronized String getDeveloperToken(String username) {
        return accounts.get(username).developerToken;
    }

    /** "/path" of each HTTP request, and "name" of each Thrift call, in order. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<String>(requestLog);
    }

    //--- Data ------------------------------------------------------------------------------------------------------

    private void load(JSONObject data) throws JSONException, IOException {
        JSONArray list = data.optJSONArray("consumers");
        for (int i = 0; list != null && i < list.length(); i++) {
            consumers.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("secret"));
        }
        list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            Account account = new Account();
            account.user = new User();
            account.user.setId(a.getInt("id"));
            account.user.setUsername(a.getString("username"));
            if (a.has("name")) {
                account.user.setName(a.getString("name"));
            }
            account.user.setShardId("s" + a.getInt("id"));
            accounts.put(account.user.getUsername(), account);
            if (webUser == null) {
                webUser = account;
            }
            if (a.has("developerToken")) {
                account.developerToken = a.getString("developerToken");
                tokens.put(account.developerToken, account);
            }
            JSONArray books = a.optJSONArray("notebooks");
            for (int j = 0; books != null && j < books.length(); j++) {
                JSONObject b = books.getJSONObject(j);
                Notebook notebook = new Notebook();
                notebook.setName(b.getString("name"));
                Notebook stored = storeNotebook(account, notebook, b.getLong("created"));
                JSONArray items = b.optJSONArray("notes");
                for (int k = 0; items != null && k < items.length(); k++) {
                    JSONObject n = items.getJSONObject(k);
                    Note note = new Note();
                    note.setTitle(n.getString("title"));
                    note.setContent(n.getString("content"));
                    note.setCreated(n.getLong("created"));
                    note.setNotebookGuid(stored.getGuid());
                    NoteAttributes attributes = new NoteAttributes();
                    if (n.has("lat")) {
                        attributes.setLatitude(n.getDouble("lat"));
                        attributes.setLongitude(n.getDouble("lng"));
                    }
                    note.setAttributes(attributes);
                    JSONArray files = n.optJSONArray("resources");
                    for (int r = 0; files != null && r < files.length(); r++) {
                        File body = new File(dataDir, files.getJSONObject(r).getString("file"));
                        Data d = new Data();
                        d.setBody(Files.readAllBytes(body.toPath()));
                        Resource resource = new Resource();
                        resource.setMime(files.getJSONObject(r).getString("mime"));
                        resource.setData(d);
                        ResourceAttributes ra = new ResourceAttributes();
                        ra.setFileName(body.getName());
                        resource.setAttributes(ra);
                        note.addToResources(resource);
                    }
                    try {
                        storeNote(account, note);
                    } catch (EDAMUserException | EDAMNotFoundException e) {
                        throw new IllegalArgumentException("Bad note in evernote.json: " + e, e);
                    }
                }
            }
        }
    }

    private Notebook storeNotebook(Account account, Notebook notebook, long created) {
        Notebook stored = new Notebook();
        stored.setGuid(UUID.randomUUID().toString());
        stored.setName(notebook.getName());
        stored.setServiceCreated(created);
        stored.setServiceUpdated(created);
        stored.setUpdateSequenceNum(++updateCount);
        stored.setDefaultNotebook(account.defaultNotebook == null);
        if (account.defaultNotebook == null) {
            account.defaultNotebook = stored.getGuid();
        }
        notebooks.put(stored.getGuid(), stored);
        owners.put(stored.getGuid(), account.user.getId());
        return stored;
    }

    /** Checks the note as createNote does and keeps a copy with new guids; returns the copy. */
    private Note storeNote(Account account, Note note) throws EDAMUserException, EDAMNotFoundException {
        String title = note.getTitle();
        if (title == null || title.isEmpty() || title.length() > 255 || !title.equals(title.trim())) {
            throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.title");
        }
        String notebookGuid = note.isSetNotebookGuid() ? note.getNotebookGuid() : account.defaultNotebook;
        if (!ownedBy(notebookGuid, account)) {
            throw notFound("Note.notebookGuid", notebookGuid);
        }
        if (!note.isSetContent() || !isEnml(note.getContent())) {
            throw userException(EDAMErrorCode.ENML_VALIDATION, "Note.content");
        }
        Note stored = note.deepCopy();
        stored.setGuid(UUID.randomUUID().toString());
        stored.setNotebookGuid(notebookGuid);
        stored.setContentLength(note.getContent().getBytes(StandardCharsets.UTF_8).length);
        stored.setContentHash(md5(note.getContent().getBytes(StandardCharsets.UTF_8)));
        long now = System.currentTimeMillis();
        if (!stored.isSetCreated()) {
            stored.setCreated(now);
        }
        stored.setUpdated(now);
        stored.setActive(true);
        stored.setUpdateSequenceNum(++updateCount);
        if (!stored.isSetAttributes()) {
            stored.setAttributes(new NoteAttributes());
        }
        for (Resource resource : stored.getResources() != null ? stored.getResources() : new ArrayList<Resource>()) {
            if (!resource.isSetMime() || !resource.isSetData() || !resource.getData().isSetBody()) {
                throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Resource.data");
            }
            byte[] hash = md5(resource.getData().getBody());
            if (resource.getData().isSetBodyHash() && !Arrays.equals(hash, resource.getData().getBodyHash())) {
                throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Resource.data.bodyHash");
            }
            resource.getData().setBodyHash(hash);
            resource.getData().setSize(resource.getData().getBody().length);
            resource.setGuid(UUID.randomUUID().toString());
            resource.setNoteGuid(stored.getGuid());
            resource.setActive(true);
            resource.setUpdateSequenceNum(++updateCount);
            owners.put(resource.getGuid(), account.user.getId());
        }
        notes.put(stored.getGuid(), stored);
        owners.put(stored.getGuid(), account.user.getId());
        return stored;
    }

    private boolean ownedBy(String guid, Account account) {
        Integer owner = guid == null ? null : owners.get(guid);
        return owner != null && owner == account.user.getId();
    }

    /** Well-formed XML whose root is en-note; the DTD it names is not fetched. */
    private static boolean isEnml(String content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            // Only well-formedness and the en-note root are checked, and the DTD is not loaded.
            // Markup that Evernote's ENML validation rejects, such as elements or attributes
            // outside ENML, passes here.
            return document.getDocumentElement().getTagName().equals("en-note");
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static EDAMUserException userException(EDAMErrorCode code, String parameter) {
        EDAMUserException e = new EDAMUserException(code);
        e.setParameter(parameter);
        return e;
    }

    private static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        e.setKey(key);
        return e;
    }

    //--- HTTP ------------------------------------------------------------------------------------------------------

    /** Handles a request under the context this handler is registered at. */
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String context = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getRawPath().substring(context.length());
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + context;
            synchronized (this) {
                requestLog.add(path);
            }
            if (path.equals("/oauth")) {
                oauth(exchange, base);
            } else if (path.equals("/edam/user")) {
                thrift(exchange, null);
            } else if (path.matches("/shard/[^/]+/notestore")) {
                thrift(exchange, path.split("/")[2]);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The token answer for a right key and PLAINTEXT signature "<secret>&", else 401 with an oauth_problem. */
    private void oauth(HttpExchange exchange, String base) throws IOException {
        // A single GET returns the access token at once. There is no temporary token,
        // authorization page or verifier step, unlike Evernote's three-legged OAuth exchange.
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String secret = consumers.get(query.get("oauth_consumer_key"));
        String answer;
        int status = 401;
        synchronized (this) {
            if (secret == null) {
                answer = "oauth_problem=consumer_key_unknown";
            } else if (!"PLAINTEXT".equals(query.get("oauth_signature_method"))
                    || !(secret + "&").equals(query.get("oauth_signature"))) {
                answer = "oauth_problem=signature_invalid";
            } else if (webUser == null) {
                answer = "oauth_problem=permission_denied";
            } else {
                User user = webUser.user;
                String token = "S=" + user.getShardId() + ":U=" + Integer.toHexString(user.getId()) + ":E="
                        + Long.toHexString(System.currentTimeMillis()) + ":C=" + UUID.randomUUID();
                // Tokens made here never lapse with time; only revokeTokens ends them. The answer
                // also carries no edam_expires field, whereas Evernote's access tokens expire and
                // its answer states when.
                tokens.put(token, webUser);
                answer = "oauth_token=" + URLEncoder.encode(token, "UTF-8")
                        + "&edam_shard=" + user.getShardId()
                        + "&edam_userId=" + user.getId()
                        + "&edam_noteStoreUrl=" + URLEncoder.encode(base + "/shard/" + user.getShardId() + "/notestore", "UTF-8")
                        + "&edam_webApiUrlPrefix=" + URLEncoder.encode(base + "/shard/" + user.getShardId() + "/", "UTF-8");
                status = 200;
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** One Thrift call read from the body and answered in the reply; shard null is the user store. */
    private void thrift(HttpExchange exchange, String shard) throws IOException, TException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        TProtocol in = new TBinaryProtocol(new StreamTransport(exchange.getRequestBody(), null));
        TProtocol out = new TBinaryProtocol(new StreamTransport(null, reply));
        TMessage message = in.readMessageBegin();
        Map<Short, Object> args = readArgs(in, message.name);
        in.readMessageEnd();
        synchronized (this) {
            requestLog.add(message.name);
        }
        Object result;
        try {
            synchronized (this) {
                result = call(shard, message.name, args);
            }
        } catch (TApplicationException e) {
            out.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
            e.write(out);
            out.writeMessageEnd();
            send(exchange, reply.toByteArray());
            return;
        } catch (EDAMUserException | EDAMNotFoundException e) {
            result = e;
        }
        out.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
        out.writeStructBegin(new TStruct(message.name + "_result"));
        if (result instanceof EDAMUserException) {
            out.writeFieldBegin(new TField("userException", TType.STRUCT, (short) 1));
            ((EDAMUserException) result).write(out);
        } else if (result instanceof EDAMNotFoundException) {
            out.writeFieldBegin(new TField("notFoundException", TType.STRUCT, (short) 3));
            ((EDAMNotFoundException) result).write(out);
        } else if (result instanceof byte[]) {
            byte[] bytes = (byte[]) result;
            out.writeFieldBegin(new TField("success", TType.STRING, (short) 0));
            out.writeBinary(bytes, 0, bytes.length);
        } else if (result instanceof List) {
            List<?> list = (List<?>) result;
            out.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
            out.writeListBegin(new TList(TType.STRUCT, list.size()));
            for (Object item : list) {
                ((TBase<?>) item).write(out);
            }
            out.writeListEnd();
        } else {
            out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
            ((TBase<?>) result).write(out);
        }
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
        out.writeMessageEnd();
        send(exchange, reply.toByteArray());
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The argument fields by id: strings, booleans, numbers, and the structs the calls take. */
    private static Map<Short, Object> readArgs(TProtocol in, String method) throws TException {
        Map<Short, Object> args = new HashMap<Short, Object>();
        in.readStructBegin();
        while (true) {
            TField field = in.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.type == TType.STRING) {
                args.put(field.id, in.readString());
            } else if (field.type == TType.BOOL) {
                args.put(field.id, in.readBool());
            } else if (field.type == TType.I32) {
                args.put(field.id, in.readI32());
            } else if (field.type == TType.STRUCT && field.id == 2) {
                TBase<?> struct = method.equals("findNotes") ? new NoteFilter()
                        : method.equals("createNotebook") ? new Notebook() : new Note();
                struct.read(in);
                args.put(field.id, struct);
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return args;
    }

    //--- Calls -----------------------------------------------------------------------------------------------------

    private Object call(String shard, String method, Map<Short, Object> args)
            throws TApplicationException, EDAMUserException, EDAMNotFoundException {
        Account account = account((String) args.get((short) 1), shard);
        if (shard == null) {
            if (method.equals("getUser")) {
                // The user returned holds only id, username, name (when the data gives one) and
                // shard id. Evernote's getUser also fills in further fields, such as the account's
                // privilege and creation time.
                return account.user;
            }
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + method);
        }
        switch (method) {
            case "listNotebooks": {
                List<Notebook> list = new ArrayList<Notebook>();
                for (Notebook notebook : notebooks.values()) {
                    if (ownedBy(notebook.getGuid(), account)) {
                        list.add(notebook);
                    }
                }
                return list;
            }
            case "findNotes":
                return findNotes(account, (NoteFilter) args.get((short) 2), (Integer) args.get((short) 3),
                        (Integer) args.get((short) 4));
            case "getNote": {
                Note note = notes.get((String) args.get((short) 2));
                if (note == null || !ownedBy(note.getGuid(), account)) {
                    throw notFound("Note.guid", (String) args.get((short) 2));
                }
                return copy(note, Boolean.TRUE.equals(args.get((short) 3)), Boolean.TRUE.equals(args.get((short) 4)));
            }
            case "getResourceData": {
                String guid = (String) args.get((short) 2);
                for (Note note : notes.values()) {
                    for (Resource resource : note.getResources() != null ? note.getResources() : new ArrayList<Resource>()) {
                        if (resource.getGuid().equals(guid) && ownedBy(guid, account)) {
                            return resource.getData().getBody();
                        }
                    }
                }
                throw notFound("Resource.guid", guid);
            }
            case "createNotebook": {
                Notebook notebook = (Notebook) args.get((short) 2);
                String name = notebook == null ? null : notebook.getName();
                if (name == null || name.isEmpty() || name.length() > 100 || !name.equals(name.trim())) {
                    throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Notebook.name");
                }
                for (Notebook other : notebooks.values()) {
                    if (ownedBy(other.getGuid(), account) && other.getName().equalsIgnoreCase(name)) {
                        throw userException(EDAMErrorCode.DATA_CONFLICT, "Notebook.name");
                    }
                }
                return storeNotebook(account, notebook, System.currentTimeMillis());
            }
            case "createNote": {
                Note note = (Note) args.get((short) 2);
                if (note == null) {
                    throw userException(EDAMErrorCode.DATA_REQUIRED, "Note");
                }
                return copy(storeNote(account, note), true, false);
            }
            default:
                throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Unknown method " + method);
        }
    }

    /** The account of a token given at this shard (any shard for the user store). */
    private Account account(String token, String shard) throws EDAMUserException {
        Account account = token == null ? null : tokens.get(token);
        if (account == null || shard != null && !shard.equals(account.user.getShardId())) {
            throw userException(EDAMErrorCode.INVALID_AUTH, "authenticationToken");
        }
        if (revoked.contains(token)) {
            throw userException(EDAMErrorCode.AUTH_EXPIRED, "authenticationToken");
        }
        return account;
    }

    /** The account's notes that match the filter's notebook, oldest first, from offset, at most maxNotes. */
    private NoteList findNotes(Account account, NoteFilter filter, Integer offset, Integer maxNotes)
            throws EDAMUserException, EDAMNotFoundException {
        if (offset == null || offset < 0 || maxNotes == null || maxNotes < 0) {
            throw userException(EDAMErrorCode.BAD_DATA_FORMAT, offset == null || offset < 0 ? "offset" : "maxNotes");
        }
        if (filter != null && filter.isSetNotebookGuid() && !ownedBy(filter.getNotebookGuid(), account)) {
            throw notFound("NoteFilter.notebookGuid", filter.getNotebookGuid());
        }
        // Of the filter, only notebookGuid is applied. Words, tag guids, order and ascending are
        // ignored, and results always come oldest first, whereas Evernote searches and sorts by
        // those fields.
        List<Note> found = new ArrayList<Note>();
        for (Note note : notes.values()) {
            if (ownedBy(note.getGuid(), account)
                    && (filter == null || !filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid()))) {
                found.add(note);
            }
        }
        found.sort((a, b) -> Long.compare(a.getCreated(), b.getCreated()));
        NoteList list = new NoteList();
        list.setStartIndex(offset);
        list.setTotalNotes(found.size());
        list.setNotes(new ArrayList<Note>());
        for (int i = offset; i < found.size() && i < offset + maxNotes; i++) {
            list.addToNotes(copy(found.get(i), false, false));
        }
        return list;
    }

    /** A copy of the note, without its content and resource bodies unless asked for. */
    private static Note copy(Note note, boolean withContent, boolean withResourcesData) {
        Note copy = note.deepCopy();
        if (!withContent) {
            copy.unsetContent();
        }
        if (!withResourcesData && copy.getResources() != null) {
            for (Resource resource : copy.getResources()) {
                resource.getData().unsetBody();
            }
        }
        return copy;
    }

    /** A Thrift transport over one request body (reads) or one reply buffer (writes). */
    private static final class StreamTransport extends TTransport {
        private final InputStream in;
        private final OutputStream out;

        StreamTransport(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            try {
                int n = in.read(buf, off, len);
                if (n < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE, "End of request body");
                }
                return n;
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws TTransportException {
            try {
                out.write(buf, off, len);
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }
    }
}
