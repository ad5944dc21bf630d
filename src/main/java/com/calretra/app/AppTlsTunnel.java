/*
 * Runs a loopback-only HTTP CONNECT proxy that opens TCP connections to a fixed host list, or to
 * other public hosts when enabled, and relays bytes both ways without reading the TLS inside. A
 * listener thread accepts sockets, takes a capacity permit and hands each one to the worker pool.
 * There, serve parses the CONNECT request, resolves and dials the target, answers 200 and then
 * runs one copy per direction. Tracked sockets and a generation counter share one lock:
 * networkChanged bumps the generation and closes every tracked socket, so a connection begun under
 * an older generation fails at its next check.
 */
package com.calretra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

final class AppTlsTunnel implements AutoCloseable {
  /**
   * Allowed hosts are resolved through SecureDns, named in failure events and eligible for initial
   * hello framing; other hosts are refused unless allowPublicExternal is set.
   */
  static final Set<String> HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "site-one.example", "www.site-one.example", "play.site-one.example",
    "m.site-two.example", "static.site-two.example", "api.site-two.example", "public.site-two.example")));

  /**
   * Receives progress and failure events as host, phase and detail; the shortest constructor
   * supplies a no-op.
   */
  interface Observer { void event(String host, String phase, String detail); }
  /**
   * Opens the upstream TCP connection with a timeout in milliseconds; the default calls
   * Socket.connect, and the last constructor lets the dial be replaced.
   */
  interface Connector { void connect(Socket socket, InetSocketAddress target, int timeout) throws IOException; }

  private final SecureDns dns;
  private final Observer observer;
  private final Connector connector;
  private final boolean allowPublicExternal;
  private final boolean frameInitialHello;
  private final ServerSocket server;
  /**
   * Lock guarding running, networkGeneration and any change to sockets that must agree with the
   * generation.
   */
  private final Object connectionState = new Object();
  /**
   * Incremented on every clear; each connection records the value at accept and aborts once it no
   * longer matches.
   */
  private long networkGeneration;
  /**
   * Concurrent set of client and upstream sockets to close on a network change or on close.
   */
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
  /**
   * At most 16 connections are served at once; the listener takes the permit, and it is released
   * in serve's finally block or when the pool rejects the task.
   */
  private final Semaphore capacity = new Semaphore(16);
  /**
   * Each relayed connection uses two threads, one running serve for server-to-client and one for
   * client-to-server, so 16 permits can need 32 threads.
   */
  private final ExecutorService workers = Executors.newFixedThreadPool(32, runnable -> {
    Thread thread = new Thread(runnable, "App HTTPS tunnel");
    thread.setDaemon(true);
    return thread;
  });
  private volatile boolean running = true;

  AppTlsTunnel(SecureDns dns) throws IOException { this(dns, (host, phase, detail) -> { }); }
  AppTlsTunnel(SecureDns dns, Observer observer) throws IOException { this(dns, observer, false); }
  AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal) throws IOException {
    this(dns, observer, allowPublicExternal, false);
  }
  AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal,
      boolean frameInitialHello) throws IOException {
    this(dns, observer, allowPublicExternal, frameInitialHello,
      (socket, target, timeout) -> socket.connect(target, timeout));
  }

  AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal,
      boolean frameInitialHello, Connector connector) throws IOException {
    this.dns = dns;
    this.observer = observer;
    this.connector = connector;
    this.allowPublicExternal = allowPublicExternal;
    this.frameInitialHello = frameInitialHello;
    server = new ServerSocket();
    server.bind(new InetSocketAddress(
      InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 0), 16);
    Thread listener = new Thread(() -> {
      while (running) {
        try {
          Socket socket = server.accept();
          boolean accepted;
          long generation;
          // Checking running, taking the permit, reading the generation and registering the socket
          // happen in one locked step, so a concurrent clear either closes this socket or leaves
          // it with a stale generation.
          synchronized (connectionState) {
            accepted = running && capacity.tryAcquire();
            generation = networkGeneration;
            if (accepted) sockets.add(socket);
          }
          // When over capacity or shutting down, the client gets a 503 with Retry-After instead of
          // waiting.
          if (!accepted) {
            busy(socket);
            continue;
          }
          try {
            workers.execute(() -> serve(socket, generation));
          } catch (RuntimeException rejected) {
            shutdown(socket);
            capacity.release();
          }
        } catch (IOException stopped) {
          if (running) close();
        }
      }
    }, "App HTTPS listener");
    listener.setDaemon(true);
    listener.start();
  }
  int port() { return server.getLocalPort(); }

  /**
   * Writes a fixed 503 reply and closes; write errors are ignored because the socket is closed
   * either way.
   */
  private void busy(Socket socket) {
    observer.event("unknown", "capacity-rejected", "HTTPS connection capacity reached");
    try {
      socket.getOutputStream().write((
        "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n"
          + "Retry-After: 1\r\nConnection: close\r\n\r\n")
        .getBytes(StandardCharsets.US_ASCII));
      socket.getOutputStream().flush();
    } catch (IOException ignored) {
    } finally {
      try { socket.close(); } catch (IOException ignored) { }
    }
  }

  /**
   * Throws if the tunnel was closed or the network changed since accept; serve calls it before and
   * after each blocking step.
   */
  private void requireGeneration(long generation) throws IOException {
    synchronized (connectionState) {
      if (!running || generation != networkGeneration) {
        throw new IOException("Network changed during HTTPS connection");
      }
    }
  }

  /**
   * Same check as requireGeneration, but the socket is added in the same locked step, so a clear
   * cannot run between the check and the add and leave it open.
   */
  private void track(Socket socket, long generation) throws IOException {
    synchronized (connectionState) {
      if (!running || generation != networkGeneration) {
        throw new IOException("Network changed during HTTPS connection");
      }
      sockets.add(socket);
    }
  }

  void networkChanged() { clearConnections(true); }

  /**
   * Drops cached DNS answers without closing connections or changing the generation.
   */
  void refreshStartupDns() { dns.invalidate(); }

  /**
   * The generation is bumped and the set emptied under the lock, and the sockets are closed
   * outside it; closing them unblocks any thread reading or connecting on them.
   */
  private void clearConnections(boolean announce) {
    Socket[] old;
    synchronized (connectionState) {
      networkGeneration += 1;
      dns.invalidate();
      old = sockets.toArray(new Socket[0]);
      sockets.clear();
    }
    for (Socket socket : old) try { socket.close(); } catch (IOException ignored) { }
    if (announce) observer.event("unknown", "network-reset", "Old HTTPS connections cleared");
  }

  /**
   * Every path ends in the finally block, which closes both sockets and returns the permit taken
   * by the listener.
   */
  private void serve(Socket client, long generation) {
    String host = "unknown";
    Socket upstream = null;
    boolean relayed = false;
    try {
      requireGeneration(generation);
      client.setTcpNoDelay(true);
      // 8 seconds bounds the wait for the CONNECT header; it is raised to 120 seconds once
      // relaying starts.
      client.setSoTimeout(8_000);
      String request = readHeader(client.getInputStream());
      // readHeader returns only text ending in CRLF CRLF, so indexOf always finds a line end.
      String requestLine = request.substring(0, request.indexOf("\r\n"));
      String[] parts = requestLine.split(" ");
      // For example, "CONNECT play.site-one.example:443 HTTP/1.1" splits into three parts and
      // passes; another method, doubled spaces or another version fails.
      if (parts.length != 3 || !"CONNECT".equals(parts[0])
          || !parts[2].matches("HTTP/1\\.[01]")) {
        throw new IOException("HTTPS CONNECT required");
      }
      String authority = parts[1].toLowerCase(Locale.ROOT);
      // Only the last colon separates the port, so "site-one.example:443" gives host
      // "site-one.example" and port text "443".
      int colon = authority.lastIndexOf(':');
      if (colon < 0) throw new IOException("HTTPS port required");
      host = authority.substring(0, colon);
      String portText = authority.substring(colon + 1);
      // The port is compared as text, so forms such as "0443" or "+443" are refused before
      // parseInt.
      if (!portText.equals("443")
          && !(portText.equals("8443") && directRelay(host))) {
        throw new IOException("HTTPS port required");
      }
      int port = Integer.parseInt(portText);
      boolean allowed = HOSTS.contains(host);
      if (!allowed && !allowPublicExternal) throw new IOException("Host not allowed");
      if (!directRelay(host)) {
        SecureDns.query(host);
        if (!host.contains(".") || host.matches("[0-9.]+")) {
          throw new IOException("Public hostname required");
        }
      }
      observer.event(host, "dns", "resolving");
      // Allowed hosts resolve through SecureDns and permitted external hosts through the system
      // resolver; addresses are tried in order until one connects.
      for (InetAddress address : directRelay(host)
          ? Arrays.asList(InetAddress.getByName(host))
          : allowed ? dns.resolve(host) : Arrays.asList(InetAddress.getAllByName(host))) {
        requireGeneration(generation);
        // Private, loopback and other non-public addresses are skipped; a name that resolves only
        // to them ends in "HTTPS connection failed".
        if (!publicAddress(address)) continue;
        upstream = new Socket();
        try {
          upstream.setTcpNoDelay(true);
          // Tracked before dialing so a network change closes the socket and interrupts a blocked
          // connect.
          track(upstream, generation);
          connector.connect(upstream, new InetSocketAddress(address, port), 4_000);
          requireGeneration(generation);
          observer.event(host, "tcp", "connected " + address.getHostAddress());
          break;
        } catch (IOException rejected) {
          shutdown(upstream);
          upstream = null;
          requireGeneration(generation);
        }
      }
      if (upstream == null) throw new IOException("HTTPS connection failed");
      requireGeneration(generation);
      // Long idle timeout for the relay phase; when it expires, the resulting
      // SocketTimeoutException ends that copy.
      upstream.setSoTimeout(120_000);
      client.setSoTimeout(120_000);
      client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n"
        .getBytes(StandardCharsets.US_ASCII));
      client.getOutputStream().flush();
      // From here on the client already got its 200, so failures count as relay failures.
      relayed = true;
      observer.event(host, "tls", "opaque relay established");
      Socket finalUpstream = upstream;
      String finalHost = host;
      // Client-to-server runs on another pool thread while this thread copies server-to-client;
      // once this copy ends, the finally block closes both sockets, which also ends the other
      // direction.
      workers.execute(() -> copy(client, finalUpstream, finalHost, "client-to-server"));
      copy(upstream, client, host, "server-to-client");
    } catch (IOException | RuntimeException failure) {
      // Only allowed hosts are named in the event; any other host is reported as unknown.
      observer.event(HOSTS.contains(host) ? host : "unknown",
        relayed ? "relay-failure" : "connect-failure",
        failure.getClass().getSimpleName());
      // Before the 200 the client still expects an HTTP reply, so it gets a 502; after it the
      // stream carries TLS bytes and nothing else may be written into it.
      if (!relayed) {
        try {
          client.getOutputStream().write(
            ("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n"
              + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) { }
      }
    } finally {
      shutdown(client);
      if (upstream != null) shutdown(upstream);
      capacity.release();
    }
  }

  /**
   * Reads one byte at a time so nothing past the header is taken from the stream, leaving the
   * client's TLS bytes for the relay; at most 8,192 bytes are read.
   */
  private static String readHeader(InputStream raw) throws IOException {
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    int marker = 0;
    while (header.size() < 8_192) {
      int read = raw.read();
      if (read < 0) throw new IOException("Incomplete CONNECT");
      header.write(read);
      // Last four bytes; CRLF CRLF ends the header.
      marker = (marker << 8) | read;
      if (marker == 0x0d0a0d0a) {
        return new String(header.toByteArray(), StandardCharsets.US_ASCII);
      }
    }
    throw new IOException("CONNECT header too large");
  }

  /**
   * Copies one direction until EOF and then half-closes the target so the peer sees end of stream;
   * on any IOException both sockets are closed, which also stops the opposite copy.
   */
  private void copy(Socket source, Socket target, String host, String phase) {
    long bytes = 0;
    try {
      InputStream input = source.getInputStream();
      OutputStream output = target.getOutputStream();
      // For allowed hosts with framing enabled, the first client bytes pass through
      // TlsClientHelloFraming under an 8-second timeout before plain copying takes over.
      if (frameInitialHello && HOSTS.contains(host)
          && "client-to-server".equals(phase)) {
        source.setSoTimeout(8_000);
        bytes += TlsClientHelloFraming.writeInitial(input, output);
        source.setSoTimeout(120_000);
        observer.event(host, "initial-handshake",
          "compatibility framing bytes=" + bytes);
      }
      byte[] buffer = new byte[16_384];
      for (int read; (read = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, read);
        output.flush();
        bytes += read;
      }
      observer.event(host, phase, "EOF bytes=" + bytes);
      target.shutdownOutput();
    } catch (IOException closed) {
      observer.event(host, phase, closed.getClass().getSimpleName() + " bytes=" + bytes);
      try { source.close(); } catch (IOException ignored) { }
      try { target.close(); } catch (IOException ignored) { }
    }
  }

  static boolean directRelay(String host) {
    return false;
  }

  /**
   * Rejects wildcard, loopback, link-local, site-local and multicast addresses, passes IPv4 to
   * SecureDns.publicIpv4 and requires IPv6 to be in 2000::/3; for example, first byte 0x26 gives
   * 0x20 and passes, while 0xfc gives 0xe0 and fails.
   */
  static boolean publicAddress(InetAddress address) {
    if (address.isAnyLocalAddress() || address.isLoopbackAddress()
        || address.isLinkLocalAddress() || address.isSiteLocalAddress()
        || address.isMulticastAddress()) return false;
    byte[] raw = address.getAddress();
    if (raw.length == 4) return SecureDns.publicIpv4(raw);
    if (raw.length == 16) {
      int first = raw[0] & 0xff;
      return (first & 0xe0) == 0x20;
    }
    return false;
  }

  /**
   * Untracks the socket before closing it, so a later clear does not try to close it again.
   */
  private void shutdown(Socket socket) {
    sockets.remove(socket);
    try { socket.close(); } catch (IOException ignored) { }
  }

  @Override
  public void close() {
    // running is set under the lock so the listener, track and requireGeneration see it in step
    // with the generation.
    synchronized (connectionState) { running = false; }
    try { server.close(); } catch (IOException ignored) { }
    clearConnections(false);
    // Interrupts the workers; reads blocked in them end because clearConnections has already
    // closed their sockets.
    workers.shutdownNow();
  }

}
