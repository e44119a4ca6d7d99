package kr.co.daltezo.exifcamera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the address server that PhotoIO.lookup posts to, which can't be had here. HTTP on
 * 127.0.0.1: POST /api/reverse.php with the JSON {"latitude": .., "longitude": ..} answers 200 with
 * {"address": {"road": {..}, "lot": {..}}} (province, city, district, road, number, postcode) of the
 * nearest place in its table, and 404 when no place lies within 5 km; a body without both numbers
 * gets 400. Alone: java stubs/kr/co/daltezo/exifcamera/AddressServer.java [port]
 */
public final class AddressServer {
  /** lat, lon, then the road address parts, then the lot address's road (dong) and number. */
  private static final String[][] PLACES = {
    {"37.5663", "126.9779", "서울특별시", "", "중구", "세종대로", "110", "04524", "태평로1가", "31"},
    {"35.1798", "129.0750", "부산광역시", "", "연제구", "중앙대로", "1001", "47545", "연산동", "1000"},
    {"37.2636", "127.0286", "경기도", "수원시", "팔달구", "효원로", "241", "16490", "인계동", "1111"},
    {"36.4800", "127.2890", "세종특별자치시", "", "", "한누리대로", "2130", "30151", "보람동", "586"},
  };

  private AddressServer() {}

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/reverse.php", AddressServer::answer);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/api/reverse.php");
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Double lat = number(body, "latitude");
    Double lon = number(body, "longitude");
    String reply = "{}";
    int status = 400;
    if ("POST".equals(exchange.getRequestMethod()) && lat != null && lon != null) {
      String[] place = nearest(lat, lon);
      status = place == null ? 404 : 200;
      if (place != null) {
        reply = "{\"address\":{\"road\":" + part(place, place[5], place[6])
            + ",\"lot\":" + part(place, place[8], place[9]) + "}}";
      }
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Double number(String body, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(body);
    return m.find() ? Double.valueOf(m.group(1)) : null;
  }

  /** The nearest place within 5 km, by the equirectangular distance. */
  private static String[] nearest(double lat, double lon) {
    String[] best = null;
    double bestKm = 5;
    for (String[] place : PLACES) {
      double dLat = Math.toRadians(Double.parseDouble(place[0]) - lat);
      double dLon = Math.toRadians(Double.parseDouble(place[1]) - lon) * Math.cos(Math.toRadians(lat));
      double km = 6371 * Math.sqrt(dLat * dLat + dLon * dLon);
      if (km <= bestKm) {
        best = place;
        bestKm = km;
      }
    }
    return best;
  }

  private static String part(String[] place, String road, String number) {
    return String.format(
        "{\"province\":\"%s\",\"city\":\"%s\",\"district\":\"%s\",\"road\":\"%s\",\"number\":\"%s\",\"postcode\":\"%s\"}",
        place[2], place[3], place[4], road, number, place[7]);
  }
}
