/*
 * Stand-in for the app's website (site.example), which cannot be reached from here: a small HTTPS
 * server on this machine with its own self-signed certificate for site.example. It serves
 * /talnofen/version.json (the update manifest), the APK that the build packs
 * (target/resources.ap_, resources and assets without code), a hotfix zip of the data files in
 * stubs/hotfix, and the murottal audio /talnofen/murottal/NNN.mp3 for each surah in the app's
 * quran/surah.tsv (the placeholder tone res/raw/adhan.wav stands in for the recitation).
 *
 * From the project root, after `mvn -B test` has built target/resources.ap_:
 *   java stubs/StubServer.java [port]
 */
package id.talnofen;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
  static final String HOST = "site.example";
  static final char[] PASSWORD = "talnofen".toCharArray();

  final HttpsServer server;
  /** The served files: target/stub/site, whose talnofen/ folder is the URL path /talnofen/. */
  final Path site;

  public static void main(String[] args) throws Exception {
    StubServer s = new StubServer(Paths.get("."), args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("Serving " + s.url("version.json") + " from " + s.site.toAbsolutePath());
  }

  /** Builds the served files for the project at root, then listens on port (0 picks a free one). */
  StubServer(Path root, int port) throws Exception {
    Path out = root.resolve("target/stub");
    site = out.resolve("site").toAbsolutePath().normalize();
    Path dir = site.resolve("talnofen");
    Files.createDirectories(dir.resolve("murottal"));
    server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(root, true)));

    Path apk = dir.resolve("talnofen.apk");
    Files.copy(root.resolve("target/resources.ap_"), apk, StandardCopyOption.REPLACE_EXISTING);
    Path hotfix = dir.resolve("hotfix.zip");
    zip(root.resolve("stubs/hotfix"), hotfix);
    for (String line : Files.readAllLines(root.resolve("src/main/assets/quran/surah.tsv"))) {
      if (line.startsWith("#") || line.isBlank()) continue;
      String name = String.format("%03d.mp3", Integer.parseInt(line.split("\\|")[0]));
      Files.copy(root.resolve("src/main/res/raw/adhan.wav"), dir.resolve("murottal/" + name), StandardCopyOption.REPLACE_EXISTING);
    }
    Matcher m = Pattern.compile("versionCode=\"(\\d+)\"")
        .matcher(Files.readString(root.resolve("src/main/AndroidManifest.xml")));
    int installed = m.find() ? Integer.parseInt(m.group(1)) : 1;
    String json = "{\n"
        + "  \"versionCode\": " + (installed + 1) + ",\n"
        + "  \"versionName\": \"1." + installed + "\",\n"
        + "  \"apkUrl\": \"" + url("talnofen.apk") + "\",\n"
        + "  \"sha256\": \"" + sha256(apk) + "\",\n"
        + "  \"notes\": \"Versi baru dari server lokal\",\n"
        + "  \"hotfixCode\": 1,\n"
        + "  \"hotfixForVersionCode\": " + installed + ",\n"
        + "  \"hotfixUrl\": \"" + url("hotfix.zip") + "\",\n"
        + "  \"hotfixNotes\": \"Perbaikan data surat\",\n"
        + "  \"hotfixSha256\": \"" + sha256(hotfix) + "\"\n"
        + "}\n";
    Files.writeString(dir.resolve("version.json"), json);

    server.createContext("/", x -> {
      Path f = site.resolve(x.getRequestURI().getPath().substring(1)).normalize();
      boolean found = "GET".equals(x.getRequestMethod()) && f.startsWith(site) && Files.isRegularFile(f);
      byte[] body = found ? Files.readAllBytes(f) : "not found".getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream o = x.getResponseBody()) { o.write(body); }
    });
    server.start();
  }

  int port() { return server.getAddress().getPort(); }

  String url(String name) { return "https://" + HOST + ":" + port() + "/talnofen/" + name; }

  void stop() { server.stop(0); }

  /**
   * TLS with the certificate in target/stub/site.p12, made by keytool on first use; a client that
   * trusts it (serve false) checks the server's name against it as against any other.
   */
  static SSLContext sslContext(Path root, boolean serve) throws Exception {
    File store = root.resolve("target/stub/site.p12").toFile();
    if (!store.isFile()) {
      store.getParentFile().mkdirs();
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:www." + HOST,
          "-storetype", "PKCS12", "-keystore", store.getPath(),
          "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) { ks.load(in, PASSWORD); }
    SSLContext c = SSLContext.getInstance("TLS");
    if (serve) {
      KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      k.init(ks, PASSWORD);
      c.init(k.getKeyManagers(), null, null);
    } else {
      TrustManagerFactory t = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      t.init(ks);
      c.init(null, t.getTrustManagers(), null);
    }
    return c;
  }

  /** Zips the files under dir with their paths relative to it, e.g. quran/surah.tsv. */
  static void zip(Path dir, Path zip) throws Exception {
    List<Path> files;
    try (Stream<Path> s = Files.walk(dir)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
      for (Path f : files) {
        z.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
        z.write(Files.readAllBytes(f));
        z.closeEntry();
      }
    }
  }

  static String sha256(Path f) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f))) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
