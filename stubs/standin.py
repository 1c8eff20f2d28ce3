#!/usr/bin/env python3
"""Stand-in for the outside servers that Radio Junkie calls, so that runs and tests work on this machine.

It is an HTTP proxy on 127.0.0.1:8765. The app's JVM reaches it through
http.proxyHost/https.proxyHost; an https CONNECT is answered with TLS from a self-signed certificate
made at start for every served host name (openssl, then keytool puts it in target/stubs/trust.p12 for
javax.net.ssl.trustStore). Behind it, from the data files beside this one:
- Radio Browser API (*.api.radio-browser.info): stations.json, filtered, ordered and limited;
- iTunes search (itunes.apple.com/search): shows.json for media=podcast, songs.json for entity=song;
- song.link (api.song.link/v1-alpha.1/links): each platform's link for the song behind an Apple Music URL;
- podcast feeds (shows.json feedUrl): RSS 2.0 built from the show, episodes are a finite MP3;
- radio streams (every stream URL of StationPresets.kt and stations.json): an endless MP3 made at start
  with lame, with ICY metadata from the rotating songs.json when the request sends Icy-MetaData: 1.
Other hosts and ports are refused (502), as an unreachable server would be.
"""
import json, math, os, re, socketserver, ssl, struct, subprocess, sys, time, wave
from datetime import datetime, timedelta, timezone
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
OUT = os.path.join(ROOT, "target", "stubs")
PORT = 8765
BYTES_PER_SECOND = 16000  # 128 kbps
METAINT = 8000


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def address(u):
    return u.hostname, u.port or (443 if u.scheme == "https" else 80)


def key(url):
    u = urlsplit(url)
    host, port = address(u)
    return f"{u.scheme}://{host}:{port}{u.path.rstrip('/')}".lower()


STATIONS, SHOWS, SONGS = load("stations.json"), load("shows.json"), load("songs.json")
with open(os.path.join(ROOT, "src/main/java/no/obvaza/radiojunkie/model/StationPresets.kt"), encoding="utf-8") as f:
    PRESETS = re.findall(r'streamUrl = "([^"]+)"', f.read())
STREAMS = {key(u) for u in PRESETS + [s[k] for s in STATIONS for k in ("url", "url_resolved") if k in s]}
FEEDS = {key(s["feedUrl"]): s for s in SHOWS}
API_HOSTS = ["de1.api.radio-browser.info", "fi1.api.radio-browser.info", "at1.api.radio-browser.info",
             "itunes.apple.com", "api.song.link"]
SERVED = {(h, 443) for h in API_HOSTS} | {address(urlsplit(k)) for k in STREAMS | set(FEEDS)}


def make_audio():
    """A minute of a slow two-note tone, encoded by lame as constant-bitrate MP3 frames with no tag frame."""
    os.makedirs(OUT, exist_ok=True)
    wav, mp3 = os.path.join(OUT, "tone.wav"), os.path.join(OUT, "tone.mp3")
    rate, seconds = 44100, 60
    with wave.open(wav, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * (440 if i // rate % 2 else 330) * i / rate)))
                               for i in range(rate * seconds)))
    subprocess.run(["lame", "--quiet", "-t", "--cbr", "-b", "128", "-m", "m", wav, mp3], check=True)
    with open(mp3, "rb") as f:
        return f.read(), seconds


def make_tls():
    cert, pem_key, trust = (os.path.join(OUT, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    names = ",".join(f"DNS:{h}" for h in sorted({h for h, _ in SERVED if not re.fullmatch(r"[\d.]+", h)}))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", pem_key,
                    "-out", cert, "-subj", "/CN=Radio Junkie stand-in", "-addext", f"subjectAltName={names}"],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "standin"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, pem_key)
    return context


def words(text):
    return re.findall(r"\w+", text.lower())


def slug(text):
    return "-".join(words(text))


def radio_browser(path, q):
    parts = path.strip("/").split("/")
    if parts[:2] != ["json", "stations"] or len(parts) < 3:
        return None
    rows = [s for s in STATIONS if q.get("hidebroken") != "true" or s.get("lastcheckok", 1) == 1]
    limit = int(q.get("limit", len(rows)))
    if parts[2] == "bycountrycodeexact" and len(parts) == 4:
        rows = [s for s in rows if s["countrycode"] == parts[3].upper()]
    elif parts[2] == "topclick":
        rows, limit = sorted(rows, key=lambda s: -s["clickcount"]), int(parts[3]) if len(parts) == 4 else limit
    elif parts[2] == "search":
        name, tag, code = q.get("name", "").lower(), q.get("tag", "").lower(), q.get("countrycode", "").upper()
        rows = [s for s in rows if name in s["name"].lower() and tag in s["tags"].lower() and code in ("", s["countrycode"])]
    else:
        return None
    if "order" in q:
        rows = sorted(rows, key=lambda s: s.get(q["order"], 0), reverse=q.get("reverse") == "true")
    return rows[:limit]


def best_song(term):
    wanted = set(words(term))
    scored = [(len(wanted & set(words(s["artist"] + " " + s["title"]))), s) for s in SONGS]
    score, song = max(scored, key=lambda pair: pair[0])
    return song if score else None


def apple_url(song):
    return f"https://music.apple.com/us/album/{slug(song['title'])}/{song['apple']}?i={song['apple']}"


def itunes(q):
    limit = int(q.get("limit", 50))
    if q.get("entity") == "song":
        song = best_song(q.get("term", ""))
        results = [{"artistName": song["artist"], "trackName": song["title"], "trackViewUrl": apple_url(song)}] if song else []
    else:
        term = words(q.get("term", ""))
        results = [{"collectionName": s["title"], "artistName": s["artist"], "feedUrl": s["feedUrl"],
                    "artworkUrl100": f"https://itunes.apple.com/artwork/{slug(s['title'])}/100x100bb.png"}
                   for s in SHOWS if term and all(any(w.startswith(t) for w in words(s["title"] + " " + s["artist"])) for t in term)]
    return {"resultCount": len(results[:limit]), "results": results[:limit]}


def song_link(q):
    apple_id = parse_qs(urlsplit(q.get("url", "")).query).get("i", [""])[0]
    song = next((s for s in SONGS if s["apple"] == apple_id), None)
    if not song:
        return None
    return {"entityUniqueId": f"ITUNES_SONG::{apple_id}", "linksByPlatform": {
        "appleMusic": {"url": apple_url(song)},
        "spotify": {"url": f"https://open.spotify.com/track/{song['spotify']}"},
        "tidal": {"url": f"https://listen.tidal.com/track/{song['tidal']}"},
        "youtubeMusic": {"url": f"https://music.youtube.com/watch?v={song['youtube']}"}}}


def feed(show, base):
    name, start = slug(show["title"]), datetime.now(timezone.utc).replace(hour=6, minute=0, second=0, microsecond=0)
    duration = time.strftime("%H:%M:%S", time.gmtime(SECONDS))
    items = "".join(
        f"<item><title>{escape(title)}</title><enclosure url={quoteattr(f'{base}/episode/{name}/{n + 1}.mp3')} "
        f'length="{len(AUDIO)}" type="audio/mpeg"/><pubDate>{format_datetime(start - timedelta(days=7 * n))}</pubDate>'
        f"<itunes:duration>{duration}</itunes:duration></item>" for n, title in enumerate(show["episodes"]))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">'
            f"<channel><title>{escape(show['title'])}</title><itunes:author>{escape(show['artist'])}</itunes:author>{items}</channel></rss>")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunnel = None

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        if (host.lower(), int(port)) not in SERVED:
            return self.send_error(502, "Unknown host")
        self.send_response(200, "Connection established")
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), socketserver._SocketWriter(self.connection)
        self.tunnel = f"https://{host.lower()}" + ("" if port == "443" else f":{port}")

    def do_GET(self):
        url = self.tunnel + self.path if self.tunnel else self.path
        u = urlsplit(url)
        host, q, k = u.hostname, {n: v[0] for n, v in parse_qs(u.query).items()}, key(url)
        if address(u) not in SERVED:
            return self.send_error(502, "Unknown host")
        if k in STREAMS:
            return self.stream()
        if k in FEEDS:
            return self.reply(feed(FEEDS[k], f"{u.scheme}://{u.netloc}").encode(), "application/rss+xml; charset=utf-8")
        if u.path.startswith("/episode/"):
            return self.episode()
        if host.endswith(".api.radio-browser.info"):
            body = radio_browser(u.path, q)
        elif host == "itunes.apple.com" and u.path == "/search":
            body = itunes(q)
        elif host == "api.song.link" and u.path == "/v1-alpha.1/links":
            body = song_link(q)
        else:
            body = None
        if body is None:
            return self.send_error(404)
        self.reply(json.dumps(body).encode(), "application/json")

    def reply(self, body, content_type, status=200, extra=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in extra:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def episode(self):
        span = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not span:
            return self.reply(AUDIO, "audio/mpeg", extra=[("Accept-Ranges", "bytes")])
        first, last = int(span[1]), int(span[2] or len(AUDIO) - 1)
        self.reply(AUDIO[first:last + 1], "audio/mpeg", 206, [("Content-Range", f"bytes {first}-{last}/{len(AUDIO)}")])

    def stream(self):
        """Endless MP3 at its bitrate after a first four seconds at once; the title changes every 30 seconds."""
        icy = self.headers.get("Icy-MetaData") == "1"
        self.close_connection = True
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-br", "128")
        self.send_header("Connection", "close")
        if icy:
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        position, sent, started, last_title = 0, 0, time.time(), None
        try:
            while True:
                block = bytearray()
                while len(block) < METAINT:
                    chunk = AUDIO[position:position + METAINT - len(block)]
                    block += chunk
                    position = (position + len(chunk)) % len(AUDIO)
                if icy:
                    song = SONGS[int(time.time() // 30) % len(SONGS)]
                    title = f"StreamTitle='{song['artist']} - {song['title']}';".encode()
                    meta = title + b"\0" * (-len(title) % 16) if title != last_title else b""
                    block += bytes([len(meta) // 16]) + meta
                    last_title = title
                self.wfile.write(bytes(block))
                sent += METAINT
                time.sleep(max(0.0, started + sent / BYTES_PER_SECOND - 4 - time.time()))
        except OSError:  # the client hung up
            pass

    def log_message(self, fmt, *args):
        sys.stderr.write(f"stand-in: {self.tunnel or ''} {fmt % args}\n")


AUDIO, SECONDS = make_audio()
TLS = make_tls()

if __name__ == "__main__":
    ThreadingHTTPServer.daemon_threads = True
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"Radio Junkie stand-in on 127.0.0.1:{PORT}, trust store {os.path.join(OUT, 'trust.p12')}", flush=True)
    server.serve_forever()
