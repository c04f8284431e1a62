#!/usr/bin/env python3
"""Writes every resource the game reads into the folder given as the only argument (the jar root):
the packs /res_0.bin, /res_1.bin, /res_2.bin, the loose game.desc, level files, images and MIDI.

All art is a blank placeholder: one flat colour per image, sized as the code cuts it. The data is
the plainest that reaches every screen: four level entries (three on level1.bin, the boss level on
level2.bin), 20 enemy types (19 is the boss), four characters and one weapon set.
Formats: big-endian, as java.io.DataInputStream reads them; strings are writeUTF.
"""
import os
import struct
import sys
import zlib


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def pack(entries):
    """Pack: short dataStart (= header length), short count, count x {UTF name, int offset, short size}."""
    header, data = b'', b''
    for name, body in entries:
        assert len(body) <= 32767, name
        header += utf(name) + struct.pack('>ih', len(data), len(body))
        data += body
    return struct.pack('>hh', 4 + len(header), len(entries)) + header + data


def images(specs):
    return [(name, png(w, h, colour)) for name, w, h, colour in specs]


def midi(notes):
    """A one-track MIDI file playing the notes in turn, a quarter note each."""
    track = b''
    for note in notes:
        track += bytes([0, 0x90, note, 80, 96, 0x80, note, 0])
    track += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def b(*values):
    return struct.pack('>%db' % len(values), *values)


def frames(values):
    return b(len(values), *values)


def game_desc():
    out = b(1, 4)  # tileset count, level count
    # tileset 1: tiles.png, 2 frames a layer (0 floor, walkable; 1 wall), no slope or flag frames
    out += b(1, 4) + utf('tiles.png') + b(2) + frames([0]) + frames([]) + frames([])
    for level in (1, 2, 3):
        out += b(level) + utf('level1.bin') + b(1, 0, 0)  # enemy slot 0 -> type 0
    out += b(4) + utf('level2.bin') + b(1, 0, 19)  # enemy slot 0 -> type 19, the boss
    out += b(20)
    for enemy in range(20):
        if enemy == 19:
            out += b(19) + utf('boss.png') + frames([0, 1, 2]) + frames([0]) + frames([0, 1, 2])
            out += b(4, 25) + b(8, 8, 48, 48) + b(10, 0, 2, 0, 2, 4) + b(64, 64)
        else:
            # unused ids repeat id 0's data
            out += b(enemy) + utf('enemy0.png') + frames([0]) + frames([1]) + frames([0, 1])
            # stepDelay, fire cooldown, bounds, speed, -, hp, -, damage, range, frame size
            out += b(4, 25) + b(3, 3, 16, 16) + b(20, 0, 3, 0, 2, 5) + b(22, 22)
    out += b(4)
    for character in range(4):
        out += b(character) + utf('unit%d.png' % character) + b(0)  # weapon set 0
        out += frames([0]) + frames([1]) + frames([2, 3]) + b(3) + b(8, 8, 16, 16)
        for stat in ([3, 5], [2, 3], [3, 6], [3, 6], [30, 40]):  # two stat levels each
            out += frames(stat)
        out += frames([character]) + b(32, 32)
    out += utf('shots.png') + b(1)
    # weapon set 0: not piercing, levels 0-3 of {damage, range, shot count, projectile frame}
    out += b(0, 0, 4) + b(0, 1, 5, 1, 0) + b(1, 2, 5, 2, 0) + b(2, 2, 6, 3, 0) + b(3, 3, 6, 4, 0)
    return out


def level(objects, size=10):
    """Walled floor of size x size tiles, column-major; objects are (type, id, x, y, eventId,
    eventArg, script, param1, param2, extra shorts) with x, y in file units (3/4 of a pixel)."""
    grid = b''
    for col in range(size):
        for row in range(size):
            grid += struct.pack('>h', 1 if col in (0, size - 1) or row in (0, size - 1) else 0)
    out = struct.pack('>ii', size, size) + grid + struct.pack('>ii', 0, len(objects))
    for kind, ident, x, y, event_id, event_arg, script, param1, param2, extra in objects:
        out += b(kind) + struct.pack('>11h', ident, x, y, 0, -1, event_id, event_arg, script, 1, param1, param2)
        out += struct.pack('>%dh' % len(extra), *extra)
    return out


LEVEL1 = [
    (4, 0, 80, 80, -1, -1, -1, -1, -1, ()),           # spawn point
    (2, 1, 240, 80, -1, -1, -1, 0, -1, (75, -1)),     # spawner: slot 0, endless, every 75 frames
    (5, 2, 128, 192, -1, -1, -1, 5, -1, ()),          # gold 10
    (10, 3, 160, 192, -1, -1, -1, -1, -1, ()),        # heal 5
    (22, 4, 192, 192, -1, -1, -1, -1, -1, ()),        # weapon level +1
    (3, 5, 224, 224, 19, 0, 19, 32, 32, ()),          # exit zone: level-end event 19
]

LEVEL2 = [
    (4, 0, 80, 80, -1, -1, -1, -1, -1, ()),
    (26, 1, 224, 224, 19, 0, 19, 0, 1, (75, -1)),     # gated spawner: one boss, level end once it dies
]

GREY = (128, 128, 128)

RES_0 = [
    ('menuBorder.png', 150, 16, (60, 60, 140)),
    ('menuArrows.png', 16, 8, (230, 230, 230)),
    ('menuSelectionArrows.png', 12, 8, (250, 200, 40)),
    ('menuLogo.png', 176, 50, (40, 90, 160)),
    ('brand0.png', 176, 208, (30, 30, 30)),
    ('glu.png', 176, 208, (70, 20, 20)),
    ('bitmap.png', 176, 208, (20, 70, 20)),
    ('splash.png', 176, 208, (20, 20, 70)),
    ('selecta.png', 8, 8, (250, 250, 250)),
    ('selectaRed.png', 8, 8, (220, 30, 30)),
    ('tooltipBase.png', 40, 14, (90, 90, 90)),
    ('tooltips.png', 6, 6, (200, 200, 200)),
]

RES_1 = [('unit%d.png' % c, 96, 192, colour) for c, colour in
         enumerate([(40, 120, 220), (220, 160, 40), (40, 180, 90), (170, 60, 200)])] + [
    ('enemy0.png', 32, 128, (200, 40, 40)),
    ('boss.png', 144, 48, (120, 0, 0)),
]

RES_2 = [
    ('tiles.png', 48, 24, (70, 110, 70)),
    ('shots.png', 108, 6, (255, 255, 120)),
    ('badGuyAmmo.png', 240, 12, (255, 120, 60)),
    ('explosion.png', 432, 24, (255, 170, 0)),
    ('specialWeapons.png', 216, 12, (120, 220, 255)),
    ('tokens.png', 240, 12, (255, 215, 0)),
    ('goldFont.png', 50, 5, (255, 230, 120)),
    ('bigGoldFont.png', 70, 10, (255, 230, 120)),
    ('portraits.png', 40, 17, (210, 170, 130)),
    ('uiPanel.png', 74, 24, (50, 50, 50)),
    ('uiNodePanel.png', 28, 24, (80, 80, 80)),
    ('uiScreenIcons.png', 156, 15, (180, 180, 220)),
    ('uiScreenWeapons.png', 216, 18, (150, 200, 150)),
    ('uiScreenBorder.png', 24, 13, (100, 100, 160)),
    ('uiScreenCharSlot.png', 16, 21, GREY),
    ('uiScreenCharHolder.png', 60, 60, (70, 70, 100)),
    ('uiScreenCharHolderSmall.png', 16, 21, (70, 70, 100)),
    ('uiScreenGauge.png', 46, 10, (60, 160, 60)),
    ('uiScreenSelectorSlot.png', 20, 25, (110, 110, 110)),
    ('uiScreenGrid.png', 18, 18, (40, 40, 60)),
    ('outro1.png', 176, 100, (90, 60, 120)),
]


def main(folder):
    os.makedirs(folder, exist_ok=True)
    files = {
        'res_0.bin': pack(images(RES_0)),
        'res_1.bin': pack(images(RES_1)),
        'res_2.bin': pack(images(RES_2)),
        'game.desc': game_desc(),
        'level1.bin': level(LEVEL1),
        'level2.bin': level(LEVEL2),
        '26.png': png(24, 24, (240, 240, 240)),
        'about.png': png(150, 100, (60, 60, 60)),
        '0.mid': midi([60, 64, 67, 72, 67, 64]),
        '1.mid': midi([57, 60, 64, 69]),
    }
    for name, data in files.items():
        with open(os.path.join(folder, name), 'wb') as handle:
            handle.write(data)


if __name__ == '__main__':
    main(sys.argv[1])
