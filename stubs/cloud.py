"""
Stand-in for the maker's cloud (no cloud exists here): python3's http.server on 127.0.0.1:80,
the host and port of the app's URLs (stubs/hosts maps cloud.example to 127.0.0.1), over a folder,
by default stubs/cloud, which holds iot/micmol.json ("ver" and "url" of the latest firmware).
  python3 stubs/cloud.py [folder]
On start it writes the firmware file that url names, iot/firmware.bin in the folder: a 32-byte
header, then a 5000-byte image holding every byte value and CR LF pairs. Every request is
printed on one line.
"""
import functools
import http.server
import os
import sys

here = os.path.dirname(os.path.abspath(__file__))
folder = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "cloud")
os.makedirs(os.path.join(folder, "iot"), exist_ok=True)
header = b"WIFILIGHT FIRMWARE 1.0.1".ljust(32, b"\0")
image = bytes((i * 253 + i // 256) & 0xFF for i in range(5000))
with open(os.path.join(folder, "iot", "firmware.bin"), "wb") as f:
    f.write(header + image)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
server = http.server.HTTPServer(("127.0.0.1", 80), handler)
print("cloud listening on 127.0.0.1:80, serving " + folder, flush=True)
server.serve_forever()
