#!/usr/bin/env python3
"""Writes the resource packs /1 ... /12 into src/main/resources as placeholders.

Run from anywhere: python3 tools/make_packs.py
Every pack is in BitReader's layout (see its top comment): u16 count, u32 offset[count + 1]
from the start of the file, then the entries. Each entry holds exactly the fields its reader
reads, in the order it reads them (GameScreen loadTrack, loadVehicle, loadStep, runStep).
Strings name their id ("S123"), images are flat colours, sprites are one flat block per module,
sounds are one-note MIDI files. Nothing here is original game content.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Highest string id the code asks for (paint's stringAt(300)); tables are dense 0..MAX_STRING.
MAX_STRING = 300
# Ids whose text goes through GameScreen.formatMessage, with the %sN tokens their callers fill;
# 268 and 278..284 are the objective texts of raceTable (280 belongs to item kind 6, never formatted).
FORMATS = {34: 1, 190: 1, 191: 1, 198: 2, 207: 2, 208: 2, 241: 1,
           268: 1, 278: 1, 279: 1, 282: 1, 283: 1, 284: 1}
# carSpecSheet rows (GameCanvas): year, mass, top speed, -, -, gears; one /12 car per row.
CARS = [(2008, 1340, 315, 4936, 37, 6), (2005, 1420, 310, 4843, 41, 7),
        (2009, 1380, 325, 5998, 36, 7), (1957, 800, 270, 4037, 51, 6)]
TRACKS = 3          # raceTrack (track index) reaches 2
VARIANTS = 4        # loadTrack's variant is gameMode 3 at most
TRAP_SEGMENT = 100
BLOCKED = range(30, 40)
LAYERS = 3          # GameScreen.3 difficulty: level tables read by loadStep 18


def b(v):
    return struct.pack('>b', v if v < 128 else v - 256)


def s(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def rgb(r, g, bl):
    return bytes([r, g, bl])


def pack(entries):
    head = 2 + 4 * (len(entries) + 1)
    offsets, pos = [], head
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offsets) \
        + b''.join(entries)


def strings(count):
    out = [struct.pack('>H', count)]
    for i in range(count):
        text = 'S%d' % i + ''.join(' %%s%d' % n for n in range(FORMATS.get(i, 0)))
        data = text.encode('utf-8')
        out.append(struct.pack('>H', len(data)) + data)
    return b''.join(out)


def png(width, height, color):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + \
            struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(color) * width for _ in range(height))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def widget(modules, frames, animations, palettes, pixels):
    """Widget.load layout: modules (w, h), frames of parts, animations of steps, palettes, pixels."""
    out = [struct.pack('>H', len(modules))]
    out += [struct.pack('>HH', w, h) for w, h in modules]
    out.append(struct.pack('>H', len(frames)))
    for parts in frames:
        out.append(struct.pack('>H', len(parts)))
        out += [struct.pack('>HhhH', m, x, y, f) for m, x, y, f in parts]
    out.append(struct.pack('>H', len(animations)))
    for steps in animations:
        out.append(struct.pack('>H', len(steps)))
        out += [struct.pack('>HH', fr, ms) for fr, ms in steps]
    out.append(struct.pack('>HH', len(palettes), len(palettes[0])))
    out += [bytes(c) for pal in palettes for c in pal]
    out += pixels
    return b''.join(out)


def sprite(seed):
    """Eight flat modules, 32 frames (frame f shows module f % 8 centred), 4 animations, 4
    palettes: enough for every frame, module, animation and palette index the code uses."""
    sizes = [(8 + 2 * (m % 4), 8 + 2 * (m // 4)) for m in range(8)]
    frames = [[(f % 8, -(sizes[f % 8][0] // 2), -(sizes[f % 8][1] // 2), 0)] for f in range(32)]
    animations = [[(a * 4 + k, 100) for k in range(4)] for a in range(4)]
    palettes = [[(0, 0, 0), ((seed * 53 + p * 90) % 256, (seed * 97 + 60) % 256, (p * 70 + 40) % 256)]
                for p in range(4)]
    pixels = [bytes([1]) * (w * h) for w, h in sizes]
    return widget(sizes, frames, animations, palettes, pixels)


def font():
    """One 5x7 glyph module per char code of GameCanvas.charCodes (145, the codeOrder), the
    right column left clear as spacing; no frames or animations; 4 palettes (setPalette 0..3)."""
    glyph = bytes(([1] * 4 + [0]) * 7)
    palettes = [[(0, 0, 0), c] for c in [(255, 255, 255), (0, 0, 0), (255, 220, 0), (255, 60, 60)]]
    return widget([(5, 7)] * 145, [], [], palettes, [glyph] * 145)


def midi(note):
    track = bytes([0, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def segments():
    """300 segments: four 90-degree right bends (30 x 3 degrees) between 40-segment straights,
    each straight with a gentle hill, then a 20-segment straight; the left lane is blocked
    (flag bits 2-3) on segments BLOCKED, at the end of the first straight."""
    curve, slope = [], []
    for _ in range(4):
        curve += [0] * 40 + [3] * 30
        slope += [0] * 10 + [1] * 10 + [-1] * 10 + [0] * 10 + [0] * 30
    curve += [0] * 20
    slope += [0] * 20
    return [((c & 0x1f) << 11) | ((sl & 0x1f) << 6) | (1 << 2 if seg in BLOCKED else 0)
            for seg, (c, sl) in enumerate(zip(curve, slope))]


def track(t):
    out = [b(VARIANTS)]
    for v in range(VARIANTS):
        # 7 bytes, skippedSections 0 (one section only), 6 bytes; no 5-byte records; variant 3
        # (the trap missions of mode 3) has one own decoration: frame 0 on segment TRAP_SEGMENT
        out += [bytes(7), b(0), bytes(6), b(0)]
        out += [s(1), b(0), b(TRAP_SEGMENT), s(0)] if v == 3 else [s(0)]
    out += [b(6), b(1), b(0)]                                     # trackParams[0] (backdrop), start, finish
    out += [rgb(70, 130, 230), rgb(170, 205, 250), rgb(40 + 30 * t, 150, 40),
            rgb(100, 100, 100), rgb(70, 70, 70)]                  # sky top/bottom, ground, road, line
    out += [s(40), b(0), b(0), s(0), s(-100), s(400)]             # horizon, trackParams[2..6]
    out += [rgb(40 + 30 * t, 170, 40), rgb(30 + 30 * t, 140, 30), bytes(3)]  # edge, stripe (grass), 3 unused
    out += [s(300), s(200), bytes(6)]                             # road half width, depth, 6 unused
    out += [b(0x37)]                                              # 3 lanes, mask 0111
    out += [rgb(230, 230, 230), bytes(19), s(0), s(0), s(0)]      # lane colour, unused
    out += [rgb(0, 0, 80), rgb(0, 0, 0), rgb(255, 255, 255), rgb(60, 60, 120)]  # HUD colours
    out += [s(2000), b(0), b(4), b(8)]                            # fog distance, -, start, end
    out += [b(1), rgb(120, 170, 120), s(0), s(20)]                # one block shape: colour, width, height
    # scenery: item 0 (the picture of decoration frame 0, the trap) is frame 0 of /8 layer 0,
    # raised by 10; links and item 1's pair absent (0xFF)
    out += [s(2)] + [bytes(pair) + s(p) + s(side)
                     for pair, p, side in (([0, 0, 255, 255], 10, -1), ([255] * 4, 50, 1))]
    # one object with two points and one part of each type
    out += [s(1), b(2), s(-10), s(0), s(10), s(20), b(4),
            b(0), b(1), b(2), b(3),
            b(1), s(0), s(0), s(10), s(10),
            b(2), s(0), s(0), s(10), s(0), s(5), s(10),
            b(3), s(0), s(0), s(10), s(10)]
    out += [s(2), s(0), b(0), rgb(40, 150, 40), rgb(30, 120, 30),
            s(150), b(1), rgb(200, 180, 120), rgb(170, 150, 100)]  # zones
    out += [s(2), b(0), s(0), b(1), s(1)]                         # shared decor list
    out += [b(0)]                                                 # unused byte
    packed = segments()
    out += [s(len(packed))] + [s(p - 65536 if p > 32767 else p) for p in packed]
    out += [s(0)] * len(packed) + [b(0)] * len(packed)            # no decor, plain shades
    return b''.join(out)


def level_layer():
    """One level per track: c0 track, bytes c6..c8 bonus limits, c1 c2, byte c3, c4, c5 segment
    count, c9 km/h, one weather point (0 = none at lap 0 segment 0), no skipped values."""
    out = [i32(TRACKS)]
    for t in range(TRACKS):
        out += [i32(t), b(60), b(75), b(90), i32(0), i32(0), b(0), i32(0), i32(300), i32(200),
                i32(1), b(0), i32(0), b(0), b(0)]
    return b''.join(out)


def vehicle(k):
    _, mass, top, _, _, gears = CARS[k]
    # loadStep 2 reads these first four bytes as one int, the /11 layer loaded for the car: so the
    # skipped byte, the /8 actor slot (0) and the symmetric flag are 0, and mass >> 8 is the layer,
    # which is the car's widget in carTable (k + 2, drawn by the car choice, state 40)
    mass = (k + 2) << 8 | mass & 0xFF
    out = [b(0), b(0), b(0), s(mass), s(0)]                       # -, slot, not symmetric, mass, no data
    out += [s(top), s(top * 9 // 10), s(top * 9 // 10), s(top * 8 // 10)]
    out += [b(gears)] + [s(top * g // gears) for g in range(1, gears + 1)]
    out += [b(5), b(4), b(30), b(2), b(10), b(10), b(3), b(3), b(3)]
    # two parts (a car that is not symmetric needs slot 11): six x bytes, then six y bytes each
    out += [b(2)] + [bytes([248, 8, 250, 6, 0, 0]), bytes([4, 4, 252, 252, 0, 250])] * 2
    out += [bytes(4)]
    return b''.join(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    packs = {
        1: [],
        # tracks 0..2 (loadTrack selects raceTrack), then one level table per difficulty layer
        # (loadStep 18 selects offsetTable[layer][0] = 3, 4, 5)
        2: [track(t) for t in range(TRACKS)] + [level_layer()] * LAYERS,
        3: [png(128, 128, (0, 0, 0))],
        # car pictures 0..2, arrow/splash logo 3, menu panel 4, title bar 5, race backdrop 6
        # (runStep 5's trackParams[0])
        4: [png(128, 30, (150, 0, 0)), png(128, 30, (0, 150, 0)), png(128, 30, (0, 0, 150)),
            png(64, 32, (200, 200, 0)), png(128, 101, (60, 60, 60)), png(84, 16, (156, 0, 0)),
            png(128, 32, (120, 170, 240))],
        5: [png(128, 128, (156, 0, 0))],
        6: [strings(1), strings(MAX_STRING + 1)],
        7: [strings(MAX_STRING + 1)],
        8: [sprite(i) for i in range(10)],
        9: [font()],
        10: [midi(60 + i) for i in range(8)],
        11: [sprite(20 + i) for i in range(16)],
        12: [vehicle(k) for k in range(len(CARS))],
    }
    for n, entries in packs.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    main()
