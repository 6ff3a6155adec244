#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources from the placeholder list below and
tools/maps.txt: OUT.PAK (the images), LEV.PAK (the levels), the three images read outside the pack,
and silent sounds. Every image is a blank placeholder of one flat colour.
Run from the project's root: python3 tools/make_resources.py"""
import os
import struct
import zlib

RES = "src/main/resources"
GFX = RES + "/JAgame3/res/gfx/176/"

# name, frames, frame width, height, colour: frame counts and sizes follow the code's frame maths
IMAGES = [
    ("1.png", 18, 24, 32, 0x3060FF),
    ("e1.png", 6, 24, 32, 0xE02020), ("e2.png", 5, 24, 32, 0xC03030),
    ("e3.png", 4, 24, 32, 0xE04040), ("e4.png", 5, 24, 32, 0xA02020),
    ("e5.png", 5, 24, 32, 0xF05050), ("e6.png", 4, 24, 32, 0xD01010),
    ("e7.png", 4, 24, 32, 0xB04040), ("e8.png", 5, 24, 32, 0xE06060),
    ("e9.png", 4, 24, 32, 0x902020), ("e10.png", 3, 24, 32, 0xF03030),
    ("e11.png", 3, 24, 32, 0xC02050), ("e12.png", 5, 24, 32, 0xA01040),
    ("b1.png", 4, 24, 32, 0x800000), ("b2.png", 7, 24, 32, 0x600020),
    ("porta.png", 3, 30, 35, 0x8B4513), ("obj.png", 15, 16, 16, 0xFFD700),
    ("b_plat.png", 2, 35, 12, 0xA0A0A0), ("d1.png", 7, 20, 20, 0x20C020),
    ("c.png", 6, 24, 24, 0x106010), ("a.png", 2, 12, 12, 0xFFFFFF),
    ("bar.png", 6, 8, 10, 0xFF4040), ("icone.png", 4, 12, 12, 0xFF00FF),
    ("numeri.png", 10, 6, 8, 0xFFFFFF),
    ("l1.png", 80, 35, 35, 0x996633), ("l2.png", 30, 35, 35, 0x667799),
    ("inb.png", 1, 88, 80, 0x2E8B57), ("int.png", 1, 88, 80, 0x3CB371),
    ("fshop.png", 1, 80, 100, 0xDAA520), ("gshop.png", 1, 80, 100, 0x9370DB),
    ("end.png", 1, 176, 120, 0x4682B4), ("javart.png", 1, 100, 60, 0xFF8C00),
]
# read outside the pack: the logo by MenuScreen, and the two images Creature.reset names
PLAIN = [(GFX, "javart.png", 1, 100, 60, 0xFF8C00),
         (RES + "/EvsaRen/res/gfx/176/", "mn.png", 2, 16, 16, 0xFFFF80),
         (RES + "/EvsaRen/res/gfx/176/", "a.png", 2, 12, 12, 0xFFFFFF)]
SOUNDS = ["bonus.amr", "bonk.amr", "boing.amr", "door.amr", "electr.amr", "hop.amr", "ouch.amr"]


def png(width, height, colour):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([colour >> 16, (colour >> 8) & 255, colour & 255]) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def entry(name, data):
    # name length and data length as 32-bit little-endian, the name, the data
    return struct.pack("<ii", len(name), len(data)) + name.encode() + data


def read_maps(path):
    """Each map: a line 'MapN kind comment', then the blocks ground, collision and objects, each a
    word line followed by one line of cells per row; '.' is 0."""
    maps, lines = [], [l.split() for l in open(path) if l.strip() and not l.startswith("#")]
    i = 0
    while i < len(lines):
        name, layers = lines[i][0], []
        i += 1
        for _ in range(3):
            i += 1
            rows = []
            while i < len(lines) and lines[i][0] not in ("ground", "collision", "objects") and not lines[i][0].startswith("Map"):
                rows.append([0 if t == "." else int(t) for t in lines[i]])
                i += 1
            layers.append(rows)
        cols, count = len(layers[0][0]), len(layers[0])
        data = struct.pack("<ii", cols, count)
        for rows in layers:
            assert len(rows) == count and all(len(r) == cols for r in rows), name
            data += bytes((rows[r][c] & 255) for c in range(cols) for r in range(count))
        maps.append(entry(name, data))
    return b"".join(maps)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


write(GFX + "OUT.PAK", b"".join(entry(name, png(frames * width, height, colour))
                                for name, frames, width, height, colour in IMAGES))
for folder, name, frames, width, height, colour in PLAIN:
    write(folder + name, png(frames * width, height, colour))
write(GFX + "LEV.PAK", read_maps("tools/maps.txt"))
# A MIDI file with one empty track, and AMR files of NO_DATA frames: silence
write(RES + "/JAgame3/res/sounds/ninolindoX0.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
      + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
for name in SOUNDS:
    write(RES + "/JAgame3/res/sounds/" + name, b"#!AMR\n" + b"\x7c" * 50)
