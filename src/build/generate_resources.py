#!/usr/bin/env python3
"""Writes the game's binary resources into the jar root: data.bin (the packed bankTable), the
indexed PNGs, 0.dat (menu stream and sounds) and 0.map (the kitchen map).

Run by the build at generate-resources: generate_resources.py OUTPUT_DIR
The art is blank placeholder art; the font sheet carries a plain 5x7 upper-case face.
"""
import os
import struct
import sys
import zlib

# ---------------------------------------------------------------- PNG (colour type 3)


def png(width, height, palette, pixels, transparent=None):
    """pixels: list of rows, each a list of palette indices."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    out = b'\x89PNG\r\n\x1a\n'
    out += chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if transparent is not None:
        out += chunk(b'tRNS', bytes(transparent))
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    return out + chunk(b'IEND', b'')


def filled(width, height, border=0):
    return [[1 if border and (x < border or y < border or x >= width - border or y >= height - border)
             else 0 for x in range(width)] for y in range(height)]


# 5x7 glyphs for the characters 32..95, seven rows of five bits each (bit 4 is the left column).
GLYPHS = (
    '00000000000000 04040404040004 0A0A0A00000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303 '
    '0C121408151209 0C040800000000 02040808080402 08040202020408 0004150E150400 0004041F040400 '
    '000000000C0408 0000001F000000 00000000000C0C 00010204081000 0E11131519110E 040C040404040E '
    '0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808 '
    '0E11110E11110E 0E11110F01020C 000C0C000C0C00 000C0C000C0408 02040810080402 00001F001F0000 '
    '08040201020408 0E110102040004 0E11010D15150E 0E1111111F1111 1E11111E11111E 0E11101010110E '
    '1C12111111121C 1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E '
    '0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E '
    '1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E '
    '11111111110A04 1111111515150A 11110A040A1111 1111110A040404 1F01020408101F 0E08080808080E '
    '00100804020100 0E02020202020E 040A1100000000 0000000000001F'
).split()


def font_sheet():
    """16 x 12 cells of 8 x 10 pixels; glyph c sits in cell (c & 15, c >> 4)."""
    rows = [[0] * 128 for _ in range(120)]
    for c in range(32, 96):
        bits = GLYPHS[c - 32]
        for r in range(7):
            v = int(bits[r * 2:r * 2 + 2], 16)
            for col in range(5):
                if v & (0x10 >> col):
                    rows[(c >> 4) * 10 + 2 + r][(c & 15) * 8 + 1 + col] = 1
    return rows


# ---------------------------------------------------------------- bankTable


class Table:
    def __init__(self, size, fill):
        self.words = [fill] * size

    def put(self, index, *words):
        for k, w in enumerate(words):
            self.words[index + k] = w & 0xffffffff

    def data(self):
        body = b''.join(struct.pack('>I', w) for w in self.words)
        return struct.pack('>i', len(body)) + body


def halves(hi, lo):
    return ((hi & 0xffff) << 16) | (lo & 0xffff)


def list_words(elements):
    """A list: count in the high half of word 0, then the elements as 16-bit halves."""
    hs = [len(elements)] + list(elements)
    if len(hs) % 2:
        hs.append(0)
    return [halves(hs[k], hs[k + 1]) for k in range(0, len(hs), 2)]


E_ICON, E_BG, E_LOGO, E_GAME, E_MAP, E_FONT_W, E_FONT_K = 1464, 1466, 1468, 1470, 1472, 1474, 1476
S_FONT_W, S_FONT_K, TEX_W, TEX_K, TL, S_GAME = 1478, 1482, 1486, 1488, 1490, 1492
OFF0, SL, OL, FR, FL, BE = 1496, 1497, 1499, 1501, 1503, 1504
FULL_W, FULL_H = 0xB0, 0xD0   # read by drawSpriteAt as the clip width and height

SMALL = ([2, 20] + list(range(66, 191, 4)) + list(range(196, 237, 4)) + [294, 298]
         + list(range(328, 345, 4)) + [578, 582, 586, 590, 594, 598, 602, 606, 610, 614, 618, 626, 630,
                                        634, 638, 642, 646, 650, 654, 658, 666, 670, 674, 678, 682, 686,
                                        690, 698, 702, 706])
PICTURES = [248, 252, 256, 260, 284, 288, 302, 308, 312, 316, 498, 502, 506, 510, 568, 572]
LARGE = {36: (FULL_W, FULL_H), 42: (FULL_W, 40), 48: (120, 48), 54: (120, 48), 60: (120, 48),
         242: (232, 280), 266: (FULL_W, FULL_H), 278: (FULL_W, FULL_H), 322: (FULL_W, 82),
         350: (112, 80), 26: (85, 14), 30: (85, 14)}
ANIMATIONS = [1221, 1129, 1175, 1094, 980, 932, 956, 897, 1321, 1285, 1303, 1339, 1400, 1352, 1376,
              1070, 1022, 1046, 1460, 1424, 1442]


def sprite(t, index, image, w, h, off_x=0, off_y=0):
    t.put(index, halves(off_x, off_y), halves(w, h), halves(image, 0), 0)


def bank(menu_len, midi_len, amr_len):
    t = Table(1505, E_ICON << 16)
    # image entries: slot | count 0, then the file number
    for entry, slot, file_no in ((E_ICON, 0, 0), (E_BG, 1, 1), (E_LOGO, 2, 1), (E_GAME, 3, 0),
                                 (E_MAP, 4, 3), (E_FONT_W, 5, 2), (E_FONT_K, 6, 2)):
        t.put(entry, halves(slot, 0), file_no)
    for s in SMALL:
        sprite(t, s, E_ICON, 16, 24 if s == 2 else 16)
    for s, (w, h) in LARGE.items():
        sprite(t, s, E_BG, w, h)
    for s in PICTURES:
        sprite(t, s, E_BG, 84, 100)
    sprite(t, 272, E_LOGO, 160, 40)
    # fonts: two tinted textures of one glyph sheet
    sprite(t, S_FONT_W, E_FONT_W, 128, 120)
    sprite(t, S_FONT_K, E_FONT_K, 128, 120)
    t.put(TEX_W, halves(255, 255), halves(255, S_FONT_W))
    t.put(TEX_K, halves(0, 0), halves(0, S_FONT_K))
    t.put(TL, *list_words([TEX_W, TEX_K]))
    for font in (1004, 1014):
        t.put(font, halves(8, 10), halves(0, TL))
    # the one animation frame: two copies of the actor sprite, so a skipped child still leaves one
    sprite(t, S_GAME, E_GAME, 16, 16, -8, -16)
    t.put(OFF0, 0)
    t.put(SL, *list_words([S_GAME, S_GAME]))
    t.put(OL, *list_words([OFF0, OFF0]))
    t.put(FR, 150, halves(SL, OL))
    t.put(FL, *list_words([FR]))
    for a in ANIMATIONS:
        t.put(a, FL << 16)
    # blob 0.dat: menu stream, then the MIDI, then the AMR bytes
    t.put(BE, halves(0, 0))
    t.put(895, 0, halves(menu_len, BE))
    t.put(853, menu_len, halves(midi_len, BE))
    for s in range(856, 893, 3):
        t.put(s, menu_len + midi_len, halves(amr_len, BE))
    # map 850: 15 x 22 cells of map file 0 on the tile sheet
    t.put(850, halves(MAP_W, MAP_H), (0 << 24) | E_MAP)
    return t.data()


# ---------------------------------------------------------------- menus, sounds, map

# (title name index, [(name, command, argument, flag), ...]) for menus 0..13; the names are the
# lines of X_menu_text.txt, and index 52 is the game link item that the code appends.
MENUS = [
    (0, [(0, 101, 0, 2), (1, 103, 0, 2), (2, 102, 0, 2), (3, 80, 2, 2), (4, 118, 0, 2), (5, 80, 5, 2)]),
    (0, [(6, 106, 0, 0), (7, 100, 0, 2), (8, 107, 0, 2)]),
    (3, [(9, 104, 0, 2), (10, 105, 0, 2)]),
    (1, [(11, 111, 0, 2), (12, 112, 0, 2), (13, 113, 0, 2), (14, 114, 0, 2), (15, 117, 0, 2)]),
    (37, [(16, 119, 0, 2), (17, 120, 0, 2)]),
    (38, [(16, 121, 0, 2), (17, 120, 0, 2)]),
    (39, [(16, 122, 0, 2), (17, 120, 0, 2)]),
    (40, [(16, 123, 0, 2), (17, 120, 0, 2)]),
    (41, [(16, 124, 0, 2), (17, 120, 0, 2)]),
    (42, [(16, 125, 0, 2), (17, 126, 0, 2)]),
    (43, [(18, 127, 0, 2), (11, 111, 0, 2), (12, 112, 0, 2), (13, 113, 0, 2), (14, 114, 0, 2),
          (9, 104, 0, 2), (19, 128, 0, 2)]),
    (44, [(17, 120, 0, 2)]),
    (45, [(20 + k, 131 + k, 0, 2) for k in range(12)]),
    (46, [(32 + k, 143 + k, 0, 2) for k in range(5)]),
]
NAME_COUNT = 52


def menu_stream():
    out = [NAME_COUNT, len(MENUS)]
    for title, items in MENUS:
        out += [title, 0, len(items)]
        for name, command, argument, flag in items:
            out += [name, command, argument, flag]   # the argument comes before the flag
    return bytes(out)


# one nearly silent note, 480 ticks long
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000001700ff510307a12000c000'
                     '00903c018360803c0000ff2f00')
# ten 12.2 kbit/s frames of silence
AMR = b'#!AMR\n' + (b'\x3c' + b'\0' * 31) * 10
MAP_W, MAP_H = 15, 22


def main(out_dir):
    os.makedirs(os.path.join(out_dir, 'f'), exist_ok=True)
    menus = menu_stream()

    def write(name, data):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)
    write('data.bin', bank(len(menus), len(MIDI), len(AMR)))
    blob = menus + MIDI + AMR
    write('0.dat', struct.pack('>i', len(blob)) + blob)
    write('0.map', struct.pack('>i', MAP_W * MAP_H) + bytes(MAP_W * MAP_H))
    grey = [(96, 96, 96), (32, 32, 32)]
    icon = png(16, 16, grey, filled(16, 16, 1))
    write('0.png', icon)
    write('f/0.png', icon)
    write('1.png', png(240, 320, [(32, 64, 128)], filled(240, 320)))
    write('2.png', png(128, 120, [(0, 0, 0), (255, 255, 255)], font_sheet(), transparent=[0]))
    write('3.png', png(16, 16, [(200, 190, 160), (170, 160, 130)], filled(16, 16, 1)))
    write('label.png', png(240, 36, [(48, 48, 48), (16, 16, 16)], filled(240, 36, 1)))


if __name__ == '__main__':
    main(sys.argv[1])
