/*
 * Stand-in for the zone server, which can't be had here: a small working replacement written from
 * the client's code (dirlist_rmt, actions, dirlist, filer) and the wire protocol that it speaks.
 * It keeps each zone as a folder DATA/SITE/ZONE/ and does the real work: challenge and digest
 * check, zone list, state (kept in DATA/SITE/ZONE.state), session tokens and keys, file transfer
 * both ways, deletes, errors, and the HTTP files of the automatic upgrade.
 *
 * Start: java -cp target/classes stubs/ZoneServer.java DATA [PORT [HTTPPORT]]
 * PORT defaults to 43808, HTTPPORT (DATA/resources/ over HTTP) to 80; 0 serves no HTTP.
 * DATA/users.txt holds lines "user NAME PASSPHRASE SITE/ZONE..." and "zone SITE/ZONE OWNER".
 */
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import com.sun.net.httpserver.HttpServer;
import webm.SHAinfo;

public class ZoneServer
{
  static final byte VERSION = 10, BUILD = 70;
  static File data;
  static final SecureRandom random = new SecureRandom();
  static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());   // token -> user
  static final Map<String, String> errors = Collections.synchronizedMap(new HashMap<>());   // session key -> error

  public static void main(String[] args) throws Exception
  {
    data = new File(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 43808;
    int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
    if (httpPort != 0)
    {
      try
      {
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/resources/", ex -> {
          File f = new File(data, ex.getRequestURI().getPath());
          byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "Not found".getBytes();
          ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
          ex.getResponseBody().write(body);
          ex.close();
        });
        http.start();
      }
      catch (IOException e) { System.out.println("ZoneServer: no HTTP on port " + httpPort + ": " + e); }
    }
    ServerSocket listener = new ServerSocket(port);
    System.out.println("ZoneServer: serving " + data + " on port " + listener.getLocalPort());
    while (true)
    {
      Socket s = listener.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  // ---------------------------------------------------------------- users, zones and state
  static List<String[]> config(String kind)
  {
    List<String[]> found = new ArrayList<>();
    try
    {
      for (String line : Files.readAllLines(new File(data, "users.txt").toPath()))
      {
        String[] w = line.trim().split("\\s+", kind.equals("zone") ? 3 : 0);
        if (w.length > 1 && w[0].equals(kind)) found.add(w);
      }
    }
    catch (IOException e) { System.out.println("ZoneServer: " + e); }
    return found;
  }

  static String[] user(String name)
  {
    for (String[] u : config("user")) if (u.length > 2 && u[1].equalsIgnoreCase(name)) return u;
    return null;
  }

  static boolean mayUse(String name, String site, String zone)
  {
    String[] u = user(name);
    return u != null && Arrays.asList(u).subList(3, u.length).contains(site + "/" + zone);
  }

  static String owner(String site, String zone)
  {
    for (String[] z : config("zone")) if (z[1].equals(site + "/" + zone)) return z.length > 2 ? z[2] : "";
    return "";
  }

  static File stateFile(String site, String zone) { return new File(data, site + "/" + zone + ".state"); }

  /** Returns { state digit, user }; a zone never checked in or out is "0" with no user. */
  static synchronized String[] state(String site, String zone)
  {
    try
    {
      String[] s = new String(Files.readAllBytes(stateFile(site, zone).toPath())).trim().split(" ", 2);
      return new String[] { s[0], s.length > 1 ? s[1] : "" };
    }
    catch (IOException e) { return new String[] { "0", "" }; }
  }

  static synchronized void setState(String site, String zone, int state, String user) throws IOException
  {
    Files.write(stateFile(site, zone).toPath(), (state + " " + user).getBytes());
  }

  /** The password digest: the passphrase xor-chained with the challenge, then SHAinfo's token. */
  static String digest(String pass, String challenge)
  {
    byte[] text = pad(pass.toUpperCase(), 40).getBytes();
    byte[] key = pad(challenge, 16).getBytes();
    byte previous = (byte) 255;
    for (int i = 0; i < text.length; i++)
      previous = text[i] = (byte) (text[i] ^ key[i % key.length] ^ previous);
    byte[] cells = new byte[61];
    SHAinfo sha = new SHAinfo();
    sha.encodeBits(text, text.length, cells, cells.length - 1);
    return sha.sha1Token(new String(cells).substring(0, 59));
  }

  static String pad(String s, int n) { return String.format("%-" + n + "s", s).substring(0, n); }

  static String randomText(int n)
  {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
    return b.toString();
  }

  // ---------------------------------------------------------------- one connection
  static void serve(Socket socket)
  {
    String user = "", challenge = "";
    boolean tokenRefused = false;
    try (Socket s = socket)
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      byte[] req = new byte[189];
      while (true)
      {
        try { in.readFully(req); } catch (EOFException e) { return; }
        String header = field(req, 0, 42), cmd = field(req, 42, 8);
        String site = field(req, 75, 16), zone = field(req, 91, 16), id = field(req, 107, 81);
        System.out.println("ZoneServer: " + cmd + " " + header + " " + site + "/" + zone);
        if (cmd.equals("AUTH"))
        {
          user = id.toUpperCase();
          challenge = randomText(16);
          reply(out, 22, challenge);
        }
        else if (cmd.equals("LOGIN") || cmd.equals("AUTH1") || cmd.equals("LOGOUT"))
        {
          String name = header.toUpperCase(), token = field(req, 54, 135), message = "";
          if (cmd.equals("LOGIN"))
          {
            if (user(name) == null) message = "Unknown user " + name + ".";
            else tokens.put(token = randomText(32), name);
          }
          else if (!name.equals(tokens.get(token)))
          {
            message = "Session token not valid.";
            tokenRefused = true;
          }
          else if (cmd.equals("LOGOUT")) tokens.remove(token);
          reply(out, 446, pad("", 54) + pad(message.equals("") ? token : "", 128) + message);
        }
        else if (cmd.equals("GETSSN"))
          reply(out, 17, randomText(16));
        else if (cmd.equals("GETERR"))
        {
          String error = errors.get(header);
          reply(out, 160, error == null ? "\0" : pad(error, 159));
        }
        else
        {
          String[] u = user(user);
          boolean known = u != null && id.equals(digest(u[2], challenge));
          if (cmd.equals("ZONES"))
          {
            reply(out, 22, "1" + (char) BUILD);
            sendList(out, !known ? "-2" : tokenRefused ? "-3" : zoneList(u));
          }
          else if (!known)
            refuse(out, "*User information is incorrect.");
          else if (tokenRefused)
            refuse(out, "*TIMEOUT or LOGOUT: User must re-authenticate.");
          else if (!mayUse(user, site, zone) || !new File(data, site + "/" + zone).isDirectory())
            refuse(out, "*No access to zone " + site + "/" + zone + ".");
          else if (cmd.equals("STAT"))
            status(out, '1', site, zone);
          else if (cmd.equals("CHKIN") || cmd.equals("CHKIN1"))
          {
            checkin(in, out, req, site, zone, header, cmd.equals("CHKIN1") ? 1 : 0, user);
            return;
          }
          else if (cmd.equals("CHKOUT"))
          {
            checkout(in, out, req, site, zone, header, req[188] != 0, user);
            return;
          }
          else
            refuse(out, "*Unknown command " + cmd + ".");
        }
      }
    }
    catch (IOException e) { System.out.println("ZoneServer: " + e); }
  }

  /** A field's text up to its first NUL, trimmed. */
  static String field(byte[] b, int from, int length)
  {
    String s = new String(b, from, length, StandardCharsets.ISO_8859_1);
    int nul = s.indexOf('\0');
    return (nul == -1 ? s : s.substring(0, nul)).trim();
  }

  /** Writes a reply of exactly n bytes: text, space padded, then the protocol version. */
  static void reply(OutputStream out, int n, String text) throws IOException
  {
    byte[] b = pad(text, n - 1).getBytes(StandardCharsets.ISO_8859_1);
    out.write(b);
    out.write(VERSION);
    out.flush();
  }

  static void status(OutputStream out, char accepted, String site, String zone) throws IOException
  {
    String[] st = state(site, zone);
    reply(out, 44, "" + accepted + st[0] + st[1]);
  }

  static void refuse(OutputStream out, String message) throws IOException
  {
    reply(out, 44, "00" + message);
  }

  static void sendList(OutputStream out, String text) throws IOException
  {
    byte[] b = text.startsWith("-") ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
    out.write(pad(text.startsWith("-") ? text : "" + b.length, 21).getBytes());
    out.write(b);
    out.flush();
  }

  static String zoneList(String[] u)
  {
    StringBuilder b = new StringBuilder();
    for (String sz : Arrays.asList(u).subList(3, u.length))
    {
      String[] p = sz.split("/", 2);
      if (p.length < 2) continue;
      String[] st = state(p[0], p[1]);
      b.append(pad(p[0], 15)).append(pad(p[1], 15)).append(pad(owner(p[0], p[1]), 40))
       .append(st[0].equals("1") ? "1" : "0").append(pad(st[1], 40)).append("\r\n");
    }
    return b.toString();
  }

  // ---------------------------------------------------------------- dirlists
  /** One dirlist entry: "./rel/path", whether a directory, its size and token. */
  record Entry(String path, boolean dir, long size, String token)
  {
    String line()
    {
      return (dir ? "D0" + pad("", 19) : " " + pad("" + size, 20)) + token + path + "\r\n";
    }

    String deleteLine() { return (dir ? "D" : " ") + path + "\r\n"; }
  }

  /** The server's own listing of a zone, parents before children, tokens from modified times. */
  static Map<String, Entry> listing(File dir, String path, Map<String, Entry> into)
  {
    String[] names = dir.list();
    if (names == null) return into;
    Arrays.sort(names);
    for (String name : names)
    {
      File f = new File(dir, name);
      String p = path + "/" + name;
      into.put(p, new Entry(p, f.isDirectory(), f.isDirectory() ? 0 : f.length(),
                            String.format("%014d", f.lastModified())));
      if (f.isDirectory()) listing(f, p, into);
    }
    return into;
  }

  /** Reads the client's dirlist: as many bytes as the request's length field gives. */
  static Map<String, Entry> readDirlist(DataInputStream in, byte[] req) throws IOException
  {
    Map<String, Entry> entries = new LinkedHashMap<>();
    byte[] text = new byte[Integer.parseInt(field(req, 54, 21))];
    in.readFully(text);
    for (String s : new String(text, StandardCharsets.ISO_8859_1).split("\r\n"))
      if (s.length() >= 37)
      {
        boolean dir = s.startsWith("D");
        long size = dir ? 0 : Long.parseLong(s.substring(1, 21).trim());
        entries.put(s.substring(35), new Entry(s.substring(35), dir, size, s.substring(21, 35)));
      }
    return entries;
  }

  static File file(String site, String zone, String path)
  {
    return new File(data, site + "/" + zone + path.substring(1));
  }

  static boolean same(Entry a, Entry b) { return a != null && b != null && a.dir() == b.dir(); }

  /** The same kind of entry with the same token; a blank token never matches. */
  static boolean unchanged(Entry a, Entry b) { return same(a, b) && a.token().equals(b.token()); }

  // ---------------------------------------------------------------- check in
  static void checkin(DataInputStream in, OutputStream out, byte[] req, String site, String zone,
                      String key, int finalState, String user) throws IOException
  {
    setState(site, zone, 2, user);
    status(out, '1', site, zone);
    Map<String, Entry> client = readDirlist(in, req);
    Map<String, Entry> server = listing(file(site, zone, "."), ".", new LinkedHashMap<>());

    // Remove what the client lacks, children before parents.
    StringBuilder deletes = new StringBuilder();
    List<Entry> gone = new ArrayList<>();
    for (Entry e : server.values()) if (!same(e, client.get(e.path()))) gone.add(e);
    Collections.reverse(gone);
    for (Entry e : gone)
    {
      file(site, zone, e.path()).delete();
      deletes.insert(0, e.deleteLine());
    }

    StringBuilder wanted = new StringBuilder();
    List<Entry> uploads = new ArrayList<>();
    for (Entry e : client.values())
    {
      Entry mine = server.get(e.path());
      if (e.dir()) file(site, zone, e.path()).mkdirs();
      else if (!unchanged(e, mine))
      {
        uploads.add(e);
        wanted.append(e.line());
      }
    }
    sendList(out, wanted.toString());
    sendList(out, deletes.toString());

    for (Entry e : uploads)
    {
      byte[] bytes = new byte[(int) e.size()];
      try { in.readFully(bytes); }
      catch (EOFException ex)
      {
        errors.put(key, "Upload cut short: '" + logical(site, zone, e.path()) + "'.");
        throw ex;
      }
      String failure = null;
      try (OutputStream fo = new FileOutputStream(file(site, zone, e.path())))
      {
        fo.write(bytes);
      }
      catch (IOException ex) { failure = ex.getMessage(); }
      if (failure != null) errors.put(key, "Unable to write '" + logical(site, zone, e.path()) + "': " + failure);
      if (e.size() > 0)
      {
        out.write(failure == null ? '1' : '0');
        out.flush();
      }
      if (failure != null) return;
    }
    setState(site, zone, finalState, user);
  }

  /** The path as the server's messages name it: five folders above the zone's own path. */
  static String logical(String site, String zone, String path)
  {
    return "/webm/zones/" + site + "/" + zone + path.substring(1);
  }

  // ---------------------------------------------------------------- check out, get zone, list
  static void checkout(DataInputStream in, OutputStream out, byte[] req, String site, String zone, String key,
                       boolean listOnly, String user) throws IOException
  {
    boolean getZone = key.endsWith("1");
    if (!listOnly && !getZone) setState(site, zone, 3, user);
    status(out, '1', site, zone);
    Map<String, Entry> client = readDirlist(in, req);
    Map<String, Entry> server = listing(file(site, zone, "."), ".", new LinkedHashMap<>());
    StringBuilder list = new StringBuilder();
    if (listOnly)
    {
      for (Entry e : server.values()) list.append(e.line());
      sendList(out, list.toString());
      return;
    }
    List<Entry> sends = new ArrayList<>();
    for (Entry e : server.values())
    {
      Entry theirs = client.get(e.path());
      if (e.dir()) list.append(e.line());
      else if (!unchanged(e, theirs))
      {
        sends.add(e);
        list.append(e.line());
      }
    }
    StringBuilder deletes = new StringBuilder();
    for (Entry e : client.values())
      if (!same(e, server.get(e.path()))) deletes.append(e.deleteLine());
    sendList(out, list.toString());
    sendList(out, deletes.toString());
    for (Entry e : sends)
    {
      byte[] bytes = Files.readAllBytes(file(site, zone, e.path()).toPath());
      out.write(Arrays.copyOf(bytes, (int) e.size()));
    }
    out.flush();
    if (!getZone) setState(site, zone, 1, user);
  }
}
