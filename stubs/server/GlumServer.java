/* Stand-in for the game's server www.studio.example, which can't be had: glumogochi.php registers
   names and keeps the results sent, glumdownload.php gives a player's last pet back. It keeps all
   in memory and answers as GameScreen parses. Run: java stubs/server/GlumServer.java PORT, and start
   the emulator with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlumServer
{
  static final List<String> names = new ArrayList<>(); // index = id - 1
  static final Map<Integer, String[]> results = new HashMap<>(); // the last ?b= of each id

  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/glum/glumogochi.php", exchange -> answer(exchange, rating(exchange.getRequestURI().getRawQuery())));
    server.createContext("/glum/glumdownload.php", exchange -> answer(exchange, download(exchange.getRequestURI().getRawQuery())));
    server.start();
  }

  static void answer(HttpExchange exchange, String body) throws java.io.IOException
  {
    byte[] bytes = body.getBytes("ISO-8859-1");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  static synchronized String rating(String query)
  {
    String[] p = query.substring(2).split(",", -1);
    if (query.startsWith("a="))
    {
      String name = decode(p[0]);
      for (String taken : names)
        if (taken.equalsIgnoreCase(name))
          return "~|Nick " + name + " is taken.";
      names.add(name);
      return "" + names.size();
    }
    int id = Integer.parseInt(p[0]);
    if (id < 1 || id > names.size())
      return "!|Unknown player.";
    results.put(id, p);
    List<Integer> order = new ArrayList<>(results.keySet());
    order.sort((a, b) -> Long.compare(age(b), age(a)));
    StringBuilder body = new StringBuilder("OK|" + (order.indexOf(id) + 1) + "|" + age(id) + "|");
    for (int i = 0; i < 5; i++)
      body.append(i < order.size() ? names.get(order.get(i) - 1) + "|" + age(order.get(i)) : "|-").append('|');
    return body.append("Players: ").append(order.size()).append('|').toString();
  }

  // the rating is the pet's age in seconds
  static long age(int id)
  {
    return Long.parseLong(results.get(id)[3]);
  }

  static synchronized String download(String query)
  {
    int id = Integer.parseInt(query.substring(2).split(",")[0]);
    String[] p = results.get(id);
    if (p == null)
      return "~|No records for " + id + ".";
    String[] pet = p[4].split(";"); // mode, 4 stats, fish, rabbits, the phone's time in seconds
    long now = Long.parseLong(pet[7]) * 1000;
    ByteBuffer save = ByteBuffer.allocate(75).order(ByteOrder.LITTLE_ENDIAN);
    save.put((byte) 0xD3).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) -1); // the gender is asked on the phone
    save.putInt(id).putInt(Integer.parseInt(p[5])).putInt(Integer.parseInt(p[2]));
    save.putLong(now - age(id) * 1000).putLong(pet[0].equals("4") ? now : -1);
    save.put(Byte.parseByte(pet[6])).put(Byte.parseByte(pet[5]));
    for (int i = 0; i < 5; i++)
      save.put(Byte.parseByte(pet[i]));
    save.put(new byte[] {0, 0, 5, -2}).putLong(now).put((byte) 0).putInt(0).putInt(0); // PetState's start targets, lastTime, lastHour, sleep and play timers
    save.put(names.get(id - 1).getBytes(), 0, Math.min(10, names.get(id - 1).length()));
    StringBuilder body = new StringBuilder();
    for (byte b : save.array())
      body.append((char) ('0' + (b >> 4 & 15))).append((char) ('0' + (b & 15)));
    return body.toString();
  }

  // undoes GameScreen.encodeForUrl: A-Z and 0-9 stay, other chars are two letters 'a' + nibble
  static String decode(String text)
  {
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      name.append(c >= 'a' ? (char) ((c - 'a') << 4 | (text.charAt(++i) - 'a')) : c);
    }
    return name.toString();
  }
}
