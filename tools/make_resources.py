#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, the jar root the game reads them from.

Each file is made in its plainest working form, laid out as the readers in src/main/java read it:
  0.pak 1.pak 2.pak   item containers (ImageCache.getLoader/subResource/createObject)
  00.fpak 01.fpak     fonts (GlyphSet, Painter.drawGlyphs, Menu.fontById)
  Words.dat s.dia     text dictionary and text table (AppUtil.decodeText, GameScene.levelText)
  bz_level1..5.dia    story level scripts (DialogScript, ScriptEvent)
  1.png 2.png ...     whole-file pictures the scripts show (GameScene.imageNames)
Every picture is a plain placeholder and every text is written here. Run: python3 tools/make_resources.py
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def rgb(colours):
    return b''.join(struct.pack('>I', c)[1:] for c in colours)


def png(w, h, pal, pix=lambda x, y: 0, clear=True):
    """Indexed 8-bit PNG. PLTE follows IHDR, so the palette starts at byte 41, where the code
    patches colours (Painter, GlyphSet, GameScene.tintImage). With clear, entry 0 is transparent."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb(pal)) + (chunk(b'tRNS', b'\0') if clear else b'')
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def blank(w, h):
    return png(w, h, [0, 0xFFFFFF])


def solid(w, h, colour):
    return png(w, h, [colour, 0], clear=False)


def palette_patch(pal):
    """Item 30/32: new PLTE data plus its CRC, copied over a template from byte 41."""
    return rgb(pal) + struct.pack('>I', zlib.crc32(b'PLTE' + rgb(pal)))


def item(kind, payload):
    """A pak item: stored type, one unread byte, payload."""
    return bytes([kind, 0]) + payload


def pak(items, count, pad=b'\0\0'):
    """u16 count, then count+1 absolute BE int boundaries, then the items back to back. A callable
    item gets its own offset. The pad gives the 2 bytes read past a type-1 image item's end."""
    pos, offs, data = 2 + 4 * (count + 1), [], []
    for i in range(count):
        d = items.get(i, b'')
        d = d(pos) if callable(d) else d
        offs.append(pos)
        data.append(d)
        pos += len(d)
    return struct.pack('>H%di' % (count + 1), count, *offs, pos) + b''.join(data) + pad


# ---------------------------------------------------------------- sounds (SoundPlayer: audio/midi)
def midi(notes, prog):
    ev = b'\0\xff\x51\x03\x07\xa1\x20\0' + bytes([0xC0, prog])
    for pitch, ticks in notes:
        ev += bytes([0, 0x90, pitch, 100] + ([0x80 | ticks >> 7] if ticks > 127 else []) + [ticks & 127, 0x80, pitch, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sound(notes, prog=0):
    """Stored type 9 (indirect) to type 125: the view then starts at the MIDI data, whose "MT" makes
    SoundPlayer.mimeType say audio/midi. Target index 1 reads the two offsets at item+6."""
    tune = midi(notes, prog)
    return lambda at: bytes([9, 0, 125, 0, 1, 0]) + struct.pack('>ii', at + 14, at + 14 + len(tune)) + tune


# ---------------------------------------------------------------- animations (Animation ctor)
def anim():
    """External frame list with no images: bounds of a 16x24 figure, 13 children, no cell records,
    one key, 21 empty frames and 21 one-entry sequences (sequence i shows frame i)."""
    return item(4, bytes([1, 0]) + struct.pack('>4hbHbhH', -8, -24, 8, 0, 13, 0, 1, 0, 21) + bytes(21)
                + struct.pack('>H', 21) + b''.join(bytes([1, i, 4, 0]) + bytes(8) for i in range(21)))


# ---------------------------------------------------------------- images with a look
def shape(kind):
    """Pixel function for an 18-pixel cell: 6 outline, 2 light, 5 shade, 3 fill, 0 clear."""
    def tile(x, y):
        f, u, v = x // 18, x % 18, y
        a, b = abs(u - 8.5), abs(v - 8.5)
        if f == 6:  # gem
            return 0 if a + b > 8.5 else 6 if a + b > 7 else 2 if u + v < 14 else 3
        if u in (0, 17) or v in (0, 17):
            return 6
        if u == 1 or v == 1:
            return 2
        if u == 16 or v == 16:
            return 5
        mark = [a < 3 and b < 3, b < 1.5 and a < 5, a < 1.5 and b < 5, (a < 1.5 or b < 1.5) and max(a, b) < 5,
                abs(a - b) < 1.5 and a < 5, 3 < max(a, b) < 5][f]
        return 6 if mark else 3

    def coin(x, y):
        r = ((x - 8.5) ** 2 + (y - 8.5) ** 2) ** 0.5
        return 0 if r > 8 else 6 if r > 6.8 else 2 if x + y < 13 else 3

    def key(x, y):
        r = ((x - 5) ** 2 + (y - 9) ** 2) ** 0.5
        if 2 < r <= 4.5 or (8 <= y <= 10 and 9 <= x <= 16) or (y in (11, 12) and x in (13, 14, 16)):
            return 6 if r > 3.8 or y in (8, 12) or x == 16 else 3
        return 0
    return {'tile': tile, 'coin': coin, 'key': key}[kind]


GREYS = [0, 0, 0xE6E6E6, 0xC0C0C0, 0, 0x808080, 0x404040]   # entries 2, 6, 5, 3 take kind colours
GOLD = [0, 0, 0xFFF0A0, 0xE0B000, 0, 0xA07000, 0x604000]


def arrows(x, y):
    """1060: four 8x8 arrows, up, down / left, right (Menu.drawIcon dir 0..3)."""
    u, v, d = x % 8, y % 8, (y // 8) * 2 + x // 8
    along, across = [(v, u), (7 - v, u), (u, v), (7 - u, v)][d]
    return 1 if 1 <= along <= 5 and abs(across - 3.5) <= along / 2 else 0


def triangle(w, h):
    return lambda x, y: 1 if abs(x - (w - 1) / 2) <= (h - 1 - y) * w / (2 * h) + 0.3 else 0


# ---------------------------------------------------------------- level and puzzle table (1065)
SLOTS = {3: (3, 0), 5: (4, 1)}   # a puzzle before level 3 (limited moves, stage 0) and level 5 (timed, stage 1)
BACKDROPS = [(0x203050, 0x5070A0), (0x204030, 0x50A070), (0x402030, 0xA05070),
             (0x403020, 0xA07050), (0x302040, 0x7050A0), (0x303030, 0x707070)]
KINDS = [0xFF9090, 0x600000, 0xA00000, 0xE02020, 0xA0FFA0, 0x005000, 0x008000, 0x20C020,   # red, green
         0xA0C0FF, 0x000060, 0x0030A0, 0x3060E0, 0xFFFFB0, 0x605000, 0xA09000, 0xE0D020,   # blue, yellow
         0xE0A0FF, 0x400060, 0x7000A0, 0xA040E0]                                           # purple


def level_table():
    """Item 1065 (offsets count from the item start): slots for levels 2..5 at 2L-2, 46 puzzle
    records of 12 bytes from 10 (stages 31..45 are the puzzle mode), 6 colour tables from 562."""
    d = bytearray(994)
    d[0] = 125
    for lvl, slot in SLOTS.items():
        d[2 * lvl - 2:2 * lvl] = bytes(slot)
    for a in range(46):
        i = (a - 31 if a > 30 else a) % 15
        kinds = 4 + i // 8   # at least 4: the tutorial boards lay out tiles of kinds 0..3
        rec = [255 - 6 * i, 3 + i // 5, i % 3 == 1, i % 3 == 2, i % 5 == 4, 3, 20 + i]
        d[10 + 12 * a:22 + 12 * a] = bytes(rec + [(i + k) % 6 for k in range(kinds)] + [255] * (5 - kinds))
    for f, back in enumerate(BACKDROPS):
        d[562 + 72 * f:634 + 72 * f] = rgb(list(back) + [0xFFE060, 0xFFF8E0] + KINDS)
    return bytes(d)


# ---------------------------------------------------------------- font (5x7 with descenders)
# Glyphs for '!'..'~', 9 rows each, a row as one base-32 digit (bit 4 = left column); trailing
# blank rows are left out. Drawn for this game.
FONT = ('ggggg0g kk aavavaa 4fke5u4 op248j3 cik8lid gg 8ggggg8 g88888g 04lel4 044v44 0000088g 000u '
        '000000g 122488g ciiiiic 8o8888s ci248gu ci242ic 4ckku44 ugs22ic cggsiic u244888 ciiciic '
        'ciie22c 00g00g 0080088g 248g842 00u0u g84248g ci24808 ehnlmge ciiuiii siisiis cigggic '
        'siiiiis uggsggu uggsggg cigmiie iiiuiii s88888s 62222ic ikogoki ggggggu hrllhhh iqqmmii '
        'ciiiiic siisggg ciiiika siiskii cigc2ic v444444 iiiiiic hhhaa44 hhhllrh hha4ahh hha4444 '
        'u248ggu ogggggo g884221 o88888o 8k 0000000u g8 00c2eie ggsiiis 00cgggc 22eiiie 00ciuge '
        '48s8888 00eiiie2c ggsiiii g0ggggg 80888888g ggikoki gggggg8 00qllll 00siiii 00ciiic '
        '00siiisgg 00eiiie22 00koggg 00egc2s 88s8884 00iiiie 00hhaa4 00hhlla 00iicii 00iiiie2c '
        '00u48gu 488g884 ggggggg g88488g 000ak')


def font():
    """Item 0: one unread byte and the 0x500-byte table (per char: y offset, width, height, x, y in
    the sheet; entry 32 is the line height). Item 1: one unread byte and the glyph sheet."""
    glyphs = [[int(c, 32) for c in g] for g in FONT.split()]
    table = bytearray(0x500)
    table[32], table[0x120] = 10, 3
    for n, rows in enumerate(glyphs):
        c = 33 + n
        table[0x100 + c] = max(5 - ((r & -r).bit_length() - 1) for r in rows if r)
        table[0x200 + c], table[0x300 + c], table[0x400 + c] = 9, n % 16 * 6, n // 16 * 10

    def pix(x, y):
        n, u, v = y // 10 * 16 + x // 6, x % 6, y % 10
        return int(n < len(glyphs) and u < 5 and v < len(glyphs[n]) and glyphs[n][v] >> (4 - u) & 1)
    return pak({0: b'\0' + table, 1: b'\0' + png(96, 60, [0, 0xFFFFFF], pix)}, 2, b'')


# ---------------------------------------------------------------- texts (s.dia, read at id+1)
TEXTS = {
    40: 'ABOUT\nA short story game in five chapters, told through talk and choices. Finish the '
        'story to open the tile puzzle, then chase a best score.\n\nThis version uses plain '
        'placeholder pictures, a small hand drawn font, short texts and tiny tunes.\n\n'
        'Thanks for playing!',
    609: 'A story game', 620: 'Yes', 624: 'No', 628: 'Loading', 635: 'Options',
    639: 'Sound: on', 647: 'Sound: off', 655: 'Puzzles: on', 663: 'Puzzles: off',
    671: 'Save progress?', 680: 'Turn sound on?', 689: 'Exit game?', 697: 'Leave to menu?',
    707: 'Restart level?', 714: 'Exit', 718: 'Help', 722: 'About', 726: 'New game', 732: 'Play',
    736: 'Skip', 740: 'Resume', 744: 'Start level', 750: 'Paused', 754: 'Main menu',
    760: 'Game over', 775: 'Puzzles', 779: 'Debug', 785: 'Device', 791: 'Keys', 797: 'Sound test',
    809: 'Levels', 813: 'Tutorial', 817: 'Finale', 823: 'Reset', 829: 'Save', 833: 'Return',
    839: 'Start over?', 848: 'Cannot save. Play anyway?', 871: 'Stage results', 882: 'Skip puzzle?',
    890: 'Retry stage?', 897: 'Stop help?', 904: 'Puzzle solved!', 923: 'Solved! Back to the story.',
    942: 'Not this time.', 957: 'Stage ~', 969: 'Unlocked!',
    974: 'You beat all ~ levels. Puzzles are now open in the menu.',
    # story tutorial, five pages: the text box, then the label beside the key picture
    1016: 'Story text shows in this box. Press 5 to read on.', 1060: 'Next',
    1064: 'Press 4 or 6 to pick an answer.', 1092: 'Choose',
    1097: 'Press 5 to answer.', 1119: 'Select',
    1123: 'Watch the bar.', 1135: 'Meter',
    1140: 'Bad answers fill the bar. A full bar loses.', 1166: 'Go!',
    1170: 'Start', 1174: 'Continue', 1178: 'Retry',
    1182: 'Level ~ done!', 1195: 'Well played!', 1210: 'Level ~: ~', 1221: 'won', 1225: 'lost',
    1229: 'Your rating: ~',
    1238: 'Bad', 1245: 'Poor', 1254: 'Fair', 1261: 'Good', 1269: 'Great', 1281: 'Perfect',
    1292: 'Summary', 1296: 'Overall', 1300: 'Level ~', 1306: 'Rating: ~', 1314: 'Fails: ~',
    1323: 'Vibrate: on', 1331: 'Vibrate: off', 1339: 'Back', 1343: 'Leave puzzle?',
    1351: 'Saving, please wait',
    1378: 'HELP\nRead the story and make choices. Press 5 to go on. Press 4 and 6 or the arrows '
          'to pick an answer, then 5. Bad answers fill the bar at the bottom; when it is full, the '
          'level is lost. The right soft key opens the menu.',
    1619: 'No moves left.', 1629: 'Charges unused.', 1640: 'Total', 1645: 'Score', 1650: 'Bonus left',
    1655: 'Bonus', 1660: 'Superb!', 1665: 'Nice!', 1671: 'Fine!',
    1675: 'Clear: ~0', 1685: 'Extra: ~0', 1694: 'Records', 1698: 'Classic', 1702: 'Timed',
    # puzzle tutorial prompts
    1706: 'Clear the tiles!', 1719: 'Pick a group, press 5.', 1737: 'The counter shows tiles to clear.',
    1758: 'Clear the rest!', 1769: 'Done!', 1774: 'Your hero has 3 charges.',
    1787: 'Clear next to him to use one.', 1809: 'Charges used up. Well done!',
    1832: 'A clock runs next to your hero.', 1860: 'A tile is grey. Clear near him!',
    1882: 'The clock starts over.', 1902: 'Press 1 to choose where tiles slide.',
    1934: 'Each change uses one turn.', 1958: 'Watch the turns left.', 1976: 'Now have fun!',
    1992: 'Special tiles help you.', 2014: 'A coin clears around it.', 2035: 'A key mixes the board.',
    2057: 'A gem clears its colour.', 2077: 'New best: ~',
}

# ---------------------------------------------------------------- story levels
# title, caption, picture, narration, question, choices (good, risky, bad) with what follows each,
# ending with the good choice, ending without it, picture shown at the win (or 0)
LEVELS = [
    ('Chapter 1: The Letter', 'Bring the letter to the inn.', 1,
     ['Rain taps on the window of the post office. The stove is cold, the lamps are low, and the last coach '
      'left an hour ago. Only the old clerk is still at his desk, counting stamps by the light of one candle '
      'and humming an old song.', 'The old clerk hands you a sealed letter for the inn.'],
     'How do you carry it through the rain?',
     [('Wrap it in oilcloth', 'It stays dry all the way.'), ('Tuck it in your coat', 'The edges get a little damp.'),
      ('Wave it as you run', 'The ink runs in the rain. The letter is lost.')],
     'The innkeeper smiles at the dry letter.', 'The innkeeper takes the letter with a frown.', 0),
    ('Chapter 2: The Bridge', 'Cross the river.', 3,
     ['The river is high after the storm.', 'The old bridge creaks in the wind.'],
     'How do you cross?',
     [('Wait for the ferry', 'The ferry takes you across.'), ('Cross the bridge slowly', 'A plank cracks, but you make it.'),
      ('Jump the broken part', 'You slip and fall into the river.')],
     'You reach the far bank dry.', 'You reach the far bank, shaking.', 0),
    ('Chapter 3: The Market', 'Get through the market.', 4,
     ['The market square is full of noise.', 'A thief watches your bag.'],
     'What do you do?',
     [('Hold the bag close', 'The thief gives up.'), ('Ask a guard for help', 'The guard shrugs. You lose time.'),
      ('Chase the thief', 'You lose the thief and your way.')],
     'You leave the market with everything.', 'You leave the market at last.', 0),
    ('Chapter 4: The Storm', 'Find the road in the storm.', 8,
     ['Dark clouds roll over the hills.', 'Thunder shakes the road.'],
     'Where do you go?',
     [('Rest in the barn', 'The storm passes over the barn.'), ('Keep walking', 'You walk on, soaked to the bone.'),
      ('Climb the bare hill', 'Lightning strikes the hill. You run home.')],
     'The sun comes out over a clear road.', 'The road is muddy, but you go on.', 13),
    ('Chapter 5: The Tower', 'Deliver the letter.', 12,
     ['The tower stands at the end of the road.', 'The keeper asks who you are.'],
     'How do you answer?',
     [('Show the seal', 'The keeper bows.'), ('Knock again', 'The keeper sighs and waits.'),
      ('Climb the wall', 'The guards catch you on the wall.')],
     'The keeper opens the gate. The letter is home.', 'The gate opens at last. The letter is home.', 16),
]

# what a level adds: the clerk speaking from character slot 4, a shake or a fade after the risky
# answer, a meter of 10 or 15 cells (flag 126 or 127), the win picture held until a key (-1) or for seconds
EXTRAS = {1: dict(slot=4), 2: dict(effect='shake'), 3: dict(cells=10, puzzle=2), 4: dict(effect='fade', hold=-1),
          5: dict(cells=15, hold=2)}

PICTURES = {1: 0x3A4A6A, 3: 0x2A5A6A, 4: 0x6A4A2A, 8: 0x3A3A4A, 12: 0x5A3A5A, 13: 0x4A5A3A, 16: 0x6A5A2A}
NAMES = {1: '1.png', 3: '2.png', 4: '4.png', 8: '8.png', 12: '12.png', 13: '13.png', 16: '16.png'}


def all_texts():
    out = list(TEXTS.values())
    for lv in LEVELS:
        out += [lv[0], lv[1], lv[4], lv[6], lv[7]] + lv[3] + [t for c in lv[5] for t in c]
    return out


WORDS = sorted({w.lower() for t in all_texts() for w in re.findall('[A-Za-z]{3,}', t)}, key=lambda w: (len(w), w))
WORD_ID = {w: i for i, w in enumerate(WORDS)}


def words_dat():
    """Codes 2..127 stand for their own character (code 1, param c); then the words, grouped by
    length 1..31, each group ended by a 0 byte."""
    groups = [b''.join(w.encode() for w in WORDS if len(w) == n) + b'\0' for n in range(1, 32)]
    return bytes([1] * 126) + bytes(range(2, 128)) + b''.join(groups)


def enc(text):
    """Two-byte word references (style bits: 0 plain, 1 capitalised, 2 capitals, 3-5 the same plus a
    space, 6 plus '.', 7 plus ', ') for dictionary words; any other character stands for itself."""
    out, toks, i = bytearray(), re.findall('[A-Za-z]+|.', text, re.S), 0
    while i < len(toks):
        w, lw, nxt = toks[i], toks[i].lower(), toks[i + 1:i + 3]
        style = {lw: 0, lw.capitalize(): 1, lw.upper(): 2}.get(w)
        i += 1
        if lw in WORD_ID and style is not None:
            if nxt[:1] == [' ']:
                style, i = style + 3, i + 1
            elif style == 0 and nxt[:1] == ['.']:
                style, i = 6, i + 1
            elif style == 0 and nxt == [',', ' ']:
                style, i = 7, i + 2
            out += bytes([0x80 | style << 4 | WORD_ID[lw] >> 8, WORD_ID[lw] & 255])
        else:
            assert all(c == '\n' or ' ' <= c <= '~' for c in w), repr(text)
            out += w.encode()
    return bytes(out)


def s_dia():
    ids = sorted(TEXTS)
    labels = list(TEXTS.values())
    assert len(set(labels)) == len(labels) and not {'----', 'Done'} & set(labels)
    data = bytearray(ids[-1] + 2 + len(enc(TEXTS[ids[-1]])))
    for n, t in enumerate(ids):
        e = enc(TEXTS[t]) + b'\0'
        assert TEXTS[t] and TEXTS[t][0] != '+' and (n + 1 == len(ids) or len(e) <= ids[n + 1] - t), (t, TEXTS[t])
        data[t + 1:t + 1 + len(e)] = e
    return bytes(data)


def script(lvl, title, caption, pic, lines, question, choices, win_good, win_plain, win_pic):
    """Node n sits at byte 40+n; its kind is how many of the 20 leading boundaries it has passed.
    Good choice: set flag 1, and saved flag lvl (buffer 1). The meter has 5 m cells. Risky: meter
    counter 0 -= 4 m, the warning cell (and counter 2, level 5's rating, += 6). Bad: counter 0 -= 5 m
    fills the meter, which loses the level, and an end node (kind 9, not instant) follows anyway. The
    flag picks the ending text; the win is an instant end node. EXTRAS add a slot, effect, hold, puzzle."""
    x = EXTRAS[lvl]
    m = x.get('cells', 5) // 5
    def T(s):
        return enc(s) + b'\0'
    n = []   # (name, kind, next nodes, fields: bytes, or a node name standing for its 2-byte id)
    n.append(('H', 0, [], [T(title), T(caption), T(''), b'\0\1', 'P', b'\0']))
    n.append(('P', 7, ['MM' if m > 1 else 'L0'], [b'\0\1' + struct.pack('>4h', pic, 0, 0, 0)]))
    n += [('MM', 6, ['L0'], [struct.pack('>hhbb', 0, 124 + m, 0, 1)])] if m > 1 else []
    for k, line in enumerate(lines + [question]):
        layer = x['slot'] if 'slot' in x and k == 1 else 17   # 17: narration, no character slot
        after = 'PZ' if 'puzzle' in x and k == 0 else 'L%d' % (k + 1)
        n.append(('L%d' % k, 1, [after if k < len(lines) else 'CA'], [bytes([layer, 0]) + T(line)]))
    # kind 15: the level's puzzle, played in the story; a win moves meter counter 0 by 'puzzle'
    n += [('PZ', 15, ['L1'], [b'\0' + bytes([x['puzzle']])])] if 'puzzle' in x else []
    for c, (choice, result) in zip('ABC', choices):
        extra = [b'\2', 'CB', 'CC'] if c == 'A' else [b'\0']
        n.append(('C' + c, 2, ['X' + c], [b'\0' + T(choice)] + extra + [b'\0\0']))
        n.append(('X' + c, 3, ['M' + c], [b'\2']))
        n.append(('R' + c, 1, ['EF'] if c == 'C' else ['TA', 'TN'], [(b'\x11\0' if c == 'C' else b'\0\0') + T(result)]))
    n.append(('MA', 6, ['MS'], [struct.pack('>hhbb', 0, 1, 0, 1)]))
    n.append(('MS', 6, ['RA'], [struct.pack('>hhbb', 1, lvl, 0, 1)]))
    n.append(('MB', 5, ['MD'], [struct.pack('>hbhh', 0, 1, -4 * m, 0)]))
    n.append(('MD', 5, ['F%d' % (x['effect'] == 'fade') if 'effect' in x else 'RB'], [struct.pack('>hbhh', 2, 1, 6, 0)]))
    n.append(('MC', 5, ['RC'], [struct.pack('>hbhh', 0, 1, -5 * m, 0)]))
    # kind 8: phase (2 fade out, 1 fade in, 0 none), lanes, 3 unused bytes, shake strength, seconds
    n += {'shake': [('F0', 8, ['RB'], [struct.pack('>6bh', 0, 0, 0, 0, 0, 2, 1)])],
          'fade': [('F1', 8, ['F2'], [struct.pack('>6bh', 2, 0, 0, 0, 0, 0, 0)]),
                   ('F2', 8, ['RB'], [struct.pack('>6bh', 1, 0, 0, 0, 0, 0, 0)])]}.get(x.get('effect'), [])
    n.append(('TA', 6, ['WA'], [struct.pack('>hhbb', 0, 1, 1, 1)]))
    n.append(('TN', 6, ['WB'], [struct.pack('>hhbb', 0, 1, 1, 0)]))
    n.append(('WA', 1, ['Q' if win_pic else 'EW'], [b'\x11\0' + T(win_good)]))
    n.append(('WB', 1, ['Q' if win_pic else 'EW'], [b'\x11\0' + T(win_plain)]))
    if win_pic:
        n.append(('Q', 7, ['EW'], [b'\0\1' + struct.pack('>4h', win_pic, x.get('hold', 0), 0, 0)]))
    n.append(('EW', 9, [], [b'\1']))
    n.append(('EF', 9, [], [b'\0']))
    n.sort(key=lambda x: x[1])
    at, pos = {}, 0
    for name, kind, nxt, fields in n:
        at[name] = pos
        pos += 1 + 2 * len(nxt) + sum(2 if isinstance(f, str) else len(f) for f in fields)
    bounds = [min([at[x[0]] for x in n if x[1] >= k] or [0x7FFF]) for k in range(1, 21)]
    body = b''.join(bytes([len(nxt)]) + b''.join(struct.pack('>h', at[m]) for m in nxt)
                    + b''.join(struct.pack('>h', at[f]) if isinstance(f, str) else f for f in fields)
                    for name, kind, nxt, fields in n)
    return struct.pack('>20H', *bounds) + body


def main():
    os.makedirs(OUT, exist_ok=True)
    img, tpl = lambda p: item(1, p), lambda p: item(5, p)     # type 1 image, type 5 PNG bytes to patch
    tri = triangle(8, 8)
    ids = {  # pak id (file id>>10, item id&1023): the stored type its reader asks for
        30: tpl(palette_patch([0x5A4030, 0xFFFFFF])), 32: tpl(palette_patch([0, 0xFFE080])),   # menu-time palettes
        1037: img(solid(120, 80, 0x30405A)), 1038: tpl(png(120, 80, [0x30405A, 0xFFFFFF], clear=False)),  # title
        1039: img(blank(120, 16)), 1040: tpl(blank(120, 16)), 1041: img(blank(64, 32)), 1042: img(blank(64, 32)),
        1044: tpl(png(8, 8, [0, 0xFDCF9A], lambda x, y: int(0 < x < 7 and 0 < y < 7))),     # choice slots
        1045: img(blank(16, 16)), 1046: img(blank(16, 16)), 1047: img(blank(44, 81)), 1048: img(blank(8, 8)),
        1049: tpl(png(8, 8, [0, 0xEDC738, 0x06090B],                                          # meter arrow
                      lambda x, y: 0 if not tri(x, y) else 1 if tri(x - 1, y) * tri(x + 1, y) * tri(x, y + 1) else 2)),
        1050: img(png(18, 18, GOLD, shape('coin'))), 1051: tpl(png(18, 18, GREYS, shape('coin'))),
        1053: tpl(png(6, 12, [0, 0xD80000], lambda x, y: int(1 < x < 4))),                   # meter marks
        1054: img(blank(16, 16)), 1055: img(blank(16, 16)), 1056: img(solid(8, 8, 0x204060)), 1057: img(blank(80, 48)),
        1058: img(png(81, 44, [0, 0x2B3A55], lambda x, y: 52 <= x < 76 and 11 <= y < 35)), 1060: tpl(png(16, 16, [0, 0xFFFFFF, 0x010101], arrows)),
        1061: img(png(7, 4, [0, 0xFFFFFF], triangle(7, 4))), 1062: tpl(png(7, 4, [0, 0xC81717], triangle(7, 4))),
        1063: img(blank(16, 40)), 1064: img(blank(16, 45)), 1065: level_table(),
        1067: tpl(png(66, 22, [0xC0C0C0, 0xA0A0A0, 0x808080], lambda x, y: x // 22, clear=False)),  # puzzle menu
        1069: tpl(png(126, 18, GREYS, shape('tile'))),
        1070: img(png(18, 18, GOLD, shape('key'))), 1071: tpl(png(18, 18, GREYS, shape('key'))),
        1073: sound([(67, 48), (64, 48), (60, 96)]), 1075: sound([(60, 48), (64, 48), (67, 96)]),  # lost, start
        1077: sound([(60, 36), (64, 36), (67, 36), (72, 120)]), 1078: anim(),                     # won
        2049: sound([(60, 48), (64, 48), (67, 48), (64, 48), (65, 48), (69, 48), (67, 96)], 11),   # title
    }
    ids.update((i, anim()) for i in range(2050, 2064))
    files = {'%d.pak' % f: pak({i & 1023: d for i, d in ids.items() if i >> 10 == f}, n)
             for f, n in ((0, 33), (1, 55), (2, 16))}
    files['00.fpak'] = files['01.fpak'] = font()
    files['Words.dat'] = words_dat()
    files['s.dia'] = s_dia()
    for lvl, spec in enumerate(LEVELS, 1):
        files['bz_level%d.dia' % lvl] = script(lvl, *spec)
    for f, name in NAMES.items():
        files[name] = solid(128, 96, PICTURES[f])
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
        print('%-14s %6d' % (name, len(data)))


if __name__ == '__main__':
    main()
