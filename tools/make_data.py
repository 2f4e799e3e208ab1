#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: o.bin, pal.bin, sound.bin and the
images, all in their plainest working form (art and sound are blank placeholders).

Run by hand from the project's root: python3 tools/make_data.py
The output is committed; running this again makes it byte for byte.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v): return struct.pack(">B", v & 0xFF)
def s8(v): return struct.pack(">b", v)
def u16(v): return struct.pack(">H", v)
def s16(v): return struct.pack(">h", v)
def u32(v): return struct.pack(">I", v)
def le32(v): return struct.pack("<I", v)
def utf(s): return u16(len(s)) + s.encode("ascii")


def ends(parts):
    """The cumulative end of each part, counted from the first part's start."""
    return [sum(len(p) for p in parts[:n + 1]) for n in range(len(parts))]


# ---------------------------------------------------------------------------------------------
# Images: flat, one-colour, indexed PNGs. The PLTE chunk of one colour is 15 bytes at byte 33.

def chunk(kind, data):
    return u32(len(data)) + kind + data + u32(zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, rgb):
    raw = b"".join(b"\0" + b"\0" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# Image id -> (file name, width, height, colour). Ids 0, 1 and 8 are never loaded.
IMAGES = {
    2: ("credits.png", 128, 64, (200, 160, 60)),
    3: ("actor.png", 128, 64, (220, 120, 160)),
    4: ("picture.png", 128, 64, (90, 90, 90)),
    5: ("cut.png", 128, 64, (60, 60, 110)),
    6: ("title.png", 128, 64, (160, 20, 20)),
    7: ("effects.png", 128, 64, (250, 200, 40)),
    9: ("shieldman.png", 128, 64, (70, 130, 70)),
    10: ("boss.png", 128, 64, (120, 40, 150)),
    11: ("hud.png", 128, 64, (200, 200, 200)),
    12: ("rider.png", 128, 64, (90, 60, 30)),
    13: ("chief.png", 128, 64, (150, 90, 40)),
    14: ("soldier.png", 128, 64, (60, 120, 60)),
    15: ("hero.png", 128, 64, (40, 90, 200)),
}
FIXED = {  # images read at fixed paths
    "gameloft.png": (92, 32, (30, 30, 30)),
    "street.png": (176, 176, (40, 40, 60)),
    "sewer.png": (176, 176, (30, 50, 40)),
    "churchyard.png": (176, 176, (50, 40, 50)),
    "end1.png": (176, 80, (80, 60, 40)),
    "end2.png": (176, 80, (40, 60, 80)),
    "wife.png": (56, 40, (200, 180, 170)),
}
NAMES = [""] * 16
for i, (name, _, _, _) in IMAGES.items():
    NAMES[i] = name

# pal.bin: one record per image of Sprite.stageIds {14, 13, 12, 9, 10}, with the variants that
# loadObjectImage asks for. Variant n is the image's colour darkened or tinted.
STAGES = [14, 13, 12, 9, 10]
VARIANTS = {14: 3, 13: 3, 12: 2, 9: 1, 10: 2}
TINTS = [(1, 1, 1), (0.6, 0.6, 1.4), (1.4, 0.6, 0.6)]


def variant(rgb, n):
    return tuple(min(255, int(c * t)) for c, t in zip(rgb, TINTS[n]))


def pal_bin():
    records = []
    for image in STAGES:
        rgb = IMAGES[image][3]
        plte = [chunk(b"PLTE", bytes(variant(rgb, n))) for n in range(VARIANTS[image])]
        # offset 33 and size 3 (the chunk less its 12 bytes of length, type and CRC)
        records.append(u8(len(plte)) + u8(0) + u8(33) + u8(0) + u8(3) + b"".join(plte))
    words = [0] + ends(records)  # where each record starts, then the block's length
    return le32(len(words)) + b"".join(le32(w) for w in words) + b"".join(records)


# ---------------------------------------------------------------------------------------------
# sound.bin: sounds 0 (a level starts), 1 (level cleared) and 2 (credits), each a silent MIDI
# file: a track that ends after 5 s times (n + 1), so each sound has a length of its own.

def midi(n):
    track = b"\x00\xff\x2f\x00"
    delta = 960 * (n + 1)  # ticks at 96 a beat, 120 beats a minute
    track = bytes([0x80 | (delta >> 7), delta & 0x7F]) + track[1:]
    return b"MThd" + u32(6) + u16(0) + u16(1) + u16(96) + b"MTrk" + u32(len(track)) + track


def sound_bin():
    sounds = [midi(n) for n in range(3)]
    words = [0] + ends(sounds)
    return le32(len(words)) + b"".join(le32(w) for w in words) + b"".join(sounds)


# ---------------------------------------------------------------------------------------------
# Animations. Every kind has the same table shape: ACTIONS actions over three frames,
# 0 body, 1 strike (its box reaches 70 px ahead) and 2 nothing drawn, no box.
ACTIONS = 40
G = 128  # gravity, 0.5 px per tick per tick
BODY, STRIKE, NONE = 0, 1, 2

# kind: (image id, part rect (x, y, w, h), part offset (dx, dy), body box, strike box)
CHAR = ((0, 0, 24, 40), (-12, -40), (-10, -40, 10, 0), (-10, -40, 70, 0))
LOOK = {
    0: (15,) + CHAR, 1: (14,) + CHAR, 5: (13,) + CHAR, 14: (10,) + CHAR,
    # the rider flies about 46 px up: its box reaches down to the floor below it
    6: (12, (0, 0, 24, 40), (-12, -40), (-12, -40, 12, 50), (-30, -40, 40, 50)),
    15: (9,) + CHAR, 23: (3,) + CHAR, 24: (2,) + CHAR,
    2: (8, (0, 0, 1, 1), (0, 0), (0, 0, 0, 0), (0, 0, 0, 0)),
    3: (8, (0, 0, 1, 1), (0, 0), (0, 0, 0, 0), (0, 0, 0, 0)),
    4: (7, (0, 0, 16, 16), (-8, -8), (0, 0, 0, 0), (-16, -24, 16, 16)),
    7: (11, (0, 0, 18, 24), (-88, -2), (0, 0, 0, 0), (0, 0, 0, 0)),
    8: (7, (0, 0, 12, 12), (-6, -6), (-12, -12, 12, 12), (-12, -12, 12, 12)),
    9: (7, (0, 0, 24, 30), (-12, -30), (-12, -30, 12, 0), (-12, -30, 12, 0)),
    10: (7, (0, 0, 16, 16), (-8, -16), (-12, -24, 12, 0), (-16, -24, 16, 16)),
    11: (11, (0, 0, 1, 1), (0, 0), (0, 0, 0, 0), (0, 0, 0, 0)),
    12: (11, (0, 0, 1, 1), (0, 0), (0, 0, 0, 0), (0, 0, 0, 0)),
    13: (7, (0, 0, 16, 10), (-8, -10), (-10, -20, 10, 10), (-20, -40, 20, 20)),
    16: (7, (0, 0, 12, 12), (-6, -12), (-8, -12, 8, 0), (-8, -12, 8, 0)),
    17: (8, (0, 0, 1, 1), (0, 0), (0, 0, 0, 0), (0, 0, 0, 0)),
    18: (7, (0, 0, 30, 4), (-15, -2), (-15, -40, 15, 10), (-15, -40, 15, 10)),
    19: (11, (0, 0, 8, 8), (-4, -4), (0, 0, 0, 0), (0, 0, 0, 0)),
    20: (6, (0, 0, 120, 40), (-60, -40), (0, 0, 0, 0), (0, 0, 0, 0)),
    21: (5, (0, 0, 100, 60), (-50, -128), (0, 0, 0, 0), (0, 0, 0, 0)),
    22: (4, (0, 0, 100, 60), (-50, -60), (0, 0, 0, 0), (0, 0, 0, 0)),
}
# Kinds whose code sets every speed itself: their actions leave the speeds alone.
CODE_MOVED = {2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 24}


def act(frame=BODY, ticks=6, vx=None, vy=None, ax=None, ay=None, still=True, hold=False):
    """An action of one step of ticks, or with hold a second step of 0 ticks that holds it.
    Speeds given replace the sprite's (flag bits 1 velX, 2 velY, 4 accelX, 8 accelY); with
    still, those not given are set to 0."""
    speeds = [vx, vy, ax, ay]
    if still:
        speeds = [0 if s is None else s for s in speeds]
    return ([(frame, ticks)] + [(frame, 0)] * hold, speeds)


KEEP = dict(still=False)  # in the air: keep falling as before
JUMP = dict(vy=-1536, ay=G)
KNOCK = dict(vx=-512, vy=-1024, ay=G)
BOUNCE = dict(vx=-256, vy=-512, ay=G)
WALK, WALK_DOWN, WALK_UP = dict(vx=512), dict(vy=384), dict(vy=-384)

SPECIAL = {
    0: {  # the player (updatePlayer, enterPlayerState)
        0: act(**WALK), 1: act(**WALK_DOWN), 2: act(**WALK_UP), 4: act(ticks=4, still=False, **JUMP),
        5: act(ticks=8, **KEEP), 6: act(STRIKE, vy=-1280, ay=G, still=False), 7: act(ticks=4),
        8: act(STRIKE, **KEEP), 9: act(ticks=8, **KEEP), 10: act(ay=512, still=False), 11: act(ticks=8),
        12: act(vx=-768, vy=-1024, ay=G), 13: act(vx=-768, vy=-1024, ay=G), 14: act(**BOUNCE),
        15: act(ticks=8), 16: act(ticks=20, hold=True), 18: act(STRIKE), 21: act(STRIKE), 23: act(STRIKE),
        24: act(STRIKE), 25: act(STRIKE), 26: act(STRIKE, vx=1024, vy=-1024, ay=G),
        27: act(STRIKE, vy=-768, ay=G), 30: act(STRIKE, ticks=8), 34: act(STRIKE), 36: act(NONE),
        37: act(STRIKE, ticks=10), 38: act(ticks=4, ay=G, **KEEP),  # 38 follows the turn (9), whose
        # stopAtBounds can take gravity away on the top and bottom lanes: it gives it back
    },
    1: {  # soldier (updateSoldier, enterSoldierState)
        1: act(**WALK), 2: act(**WALK), 4: act(vy=-512, ay=G), 11: act(STRIKE, vx=768, vy=-1024, ay=G),
        12: act(STRIKE, ticks=8), 14: act(ticks=10), 15: act(vx=256, vy=384), 17: act(vx=256, vy=-384),
        19: act(**WALK_DOWN), 21: act(**WALK_UP), 22: act(ticks=12, hold=True), 23: act(**KNOCK),
        24: act(NONE), 25: act(ticks=8), 26: act(**BOUNCE), 28: act(ticks=12, hold=True),
    },
    5: {  # chief (updateChief, enterChiefState)
        1: act(**WALK), 2: act(vy=-1024, ay=G, still=False), 3: act(ticks=4), 4: act(vy=-2048, still=False),
        6: act(STRIKE, ticks=8), 7: act(STRIKE, ticks=8), 11: act(ticks=12, hold=True), 13: act(**WALK),
        14: act(vy=-384), 15: act(vy=384), 16: act(ay=256, still=False),
        17: act(STRIKE, vx=768, vy=-1024, ay=G), 19: act(vx=-512, vy=-512, ay=G), 20: act(vy=-512, ay=G),
        22: act(STRIKE, ticks=30),
    },
    6: {  # rider (updateRider, enterRiderState, airAction)
        0: act(vy=-512, still=False), 1: act(vy=256, still=False), 2: act(still=False),
        3: act(ticks=10, still=False), 6: act(vy=0, still=False), 7: act(STRIKE, vy=0, still=False),
        8: act(vy=0, still=False), 9: act(still=False), 12: act(ay=256), 13: act(vy=-512, ay=G),
        15: act(STRIKE, ticks=8), 17: act(ticks=12, hold=True), 18: act(vy=-512, still=False),
        19: act(vy=256, still=False),
    },
    14: {  # boss (updateBoss, enterBossState, enterBossSubState)
        0: act(vy=-512, still=False), 1: act(vy=256, still=False), 7: act(ticks=8, still=False),
        8: act(vy=-1024, ay=G, still=False), 9: act(vy=512, still=False), 10: act(vy=-512, ay=G, still=False),
        11: act(STRIKE, **KEEP), 12: act(STRIKE, vx=1536, still=False), 17: act(**KNOCK),
        19: act(vy=-512, ay=G), 22: act(STRIKE, ticks=8), 26: act(still=False),
    },
    15: {  # shieldman (updateShieldman, enterShieldmanState)
        1: act(**WALK), 2: act(**WALK_DOWN), 3: act(**WALK_UP), 5: act(STRIKE, vx=1536, vy=128),
        9: act(STRIKE, ticks=8), 13: act(ticks=20), 15: act(ticks=12, hold=True),
    },
    16: {  # mask (updateMask, enterMaskState)
        0: act(ay=G), 1: act(vy=-512, ay=G),
    },
}


def actions_of(kind):
    out = []
    for a in range(ACTIONS):
        steps, speeds = SPECIAL.get(kind, {}).get(a, act(still=kind not in CODE_MOVED))
        if kind == 4:  # effects: shadows (8, 9, 10) draw without a box, 20 hides the shadow
            steps = [({8: BODY, 9: BODY, 10: BODY, 20: NONE}.get(a, STRIKE), ticks) for _, ticks in steps]
        flags = sum(1 << i for i, s in enumerate(speeds) if s is not None)
        deltas = b"".join(s16(s or 0) for s in speeds) if flags else b""
        out.append(u8(2 + 2 * len(steps) + len(deltas)) + u8(len(steps))
                   + b"".join(u8(f) + u8(t) for f, t in steps) + u8(flags) + deltas)
    return out


def animation(kind):
    image, rect, (dx, dy), body, strike = LOOK.get(kind, (7,) + CHAR)
    block = u16(image) + u16(1) + s16(rect[0]) + s16(rect[1]) + u8(rect[2]) + u8(rect[3])
    block += u16(3)
    for box in (body, strike, None):
        parts = [] if box is None else [u8(0) + u8(0) + s8(dx) + s8(dy)]
        block += u8(0) + u8(0x80) + u8(len(parts)) + b"".join(parts) + b"".join(s8(v) for v in (box or (0, 0, 0, 0)))
    acts = actions_of(kind)
    return block + u16(len(acts)) + b"".join(acts)


# ---------------------------------------------------------------------------------------------
# Scenes: one per level. An object: kind, action, flags (1 faces left, 4 always in view,
# 8 present), x, y (floor line), the box x0..x1 in which it spawns, params. Object n of a level
# is its id n: triggers name the objects they watch or bring by id.
HIDDEN = (65000, 65000)  # spawned only by a trigger
LEFT = 9  # present and facing left
NO_ITEM, HEALTH, RED, BLUE, BIRD = -1, 0, 1, 2, 3
END = 1  # params[0] of a level-end trigger


def obj(kind, x, y=160, action=0, flags=LEFT, box=None, params=()):
    x0, x1 = box or (x - 200, x + 100)
    p = bytes(v & 0xFF for v in params)
    return (u16(16 + len(p)) + u8(kind) + u8(action) + u8(flags) + u8(len(p)) + u16(x) + u16(y)
            + u16(max(0, x0)) + u16(0) + u16(x1) + u16(176) + p)


def stop(x, ids, end=0, box=None):
    """A scroll stop (or the level's end) at x: it holds the camera until ids have fallen."""
    return obj(3, x, box=box or (x - 400, x), params=[end, 0] + ids + [-1])


def wave(x, ids, last, threshold=0, delay=10):
    """Brings ids once the player passes x and delay ticks, then last when no more than
    threshold of them are left."""
    return obj(2, x, box=(x - 176, x + 176), params=[last, threshold, delay] + ids + [-1])


def level(objects):
    return u16(len(objects)) + b"".join(objects)


HERO = obj(0, 40, flags=12)
LEVELS = [
    level([  # level 1: soldiers and riders, the first dialogue
        HERO,
        obj(23, 250, box=(0, 400)),                      # 1 the actor of dialogue 3
        obj(1, 330, 155, params=[HEALTH]),               # 2
        obj(1, 420, 168, params=[RED]),                  # 3
        stop(500, [2, 3]),                               # 4
        obj(6, 700, 160, params=[RED]),                  # 5
        obj(9, 640, 165, params=[0, -1, -1]),            # 6 a barrel with special 0
        obj(1, 900, 160, params=[BIRD]),                 # 7
        stop(1000, [5, 7]),                              # 8
        obj(1, 1150, 158, params=[BLUE]),                # 9
        obj(6, 1250, 165, params=[RED]),                 # 10
        wave(1050, [12], 13),                            # 11
        obj(1, 1130, 170, box=HIDDEN, params=[RED]),     # 12
        obj(6, 1200, 150, box=HIDDEN, params=[HEALTH]),  # 13
        stop(1400, [9, 10, 12, 13], END),                # 14
    ]),
    level([  # level 2: soldiers and riders
        HERO,
        obj(1, 300, 160, params=[RED]),                  # 1
        obj(6, 380, 155, params=[HEALTH]),               # 2
        stop(480, [1, 2]),                               # 3
        obj(9, 250, 160, params=[2, -1, -1]),            # 4 a barrel with special 2
        obj(1, 760, 165, params=[RED]),                  # 5
        obj(1, 850, 152, params=[BLUE]),                 # 6
        stop(960, [5, 6]),                               # 7
        obj(6, 1150, 160, params=[RED]),                 # 8
        obj(1, 1250, 168, params=[HEALTH]),              # 9
        stop(1400, [8, 9], END),                         # 10
    ]),
    level([  # level 3: riders and chiefs
        HERO,
        obj(5, 320, 160, params=[RED, -1, -1, -1, 1]),   # 1 a chief with flag 4 gives hint 12
        stop(480, [1]),                                  # 2
        obj(6, 650, 158, params=[HEALTH]),               # 3
        obj(9, 720, 165, params=[3, -1, -1]),            # 4 a barrel with special 3
        obj(5, 820, 168, params=[BLUE]),                 # 5
        stop(960, [3, 5]),                               # 6
        obj(5, 1300, 160, params=[RED]),                 # 7
        obj(6, 1500, 155, params=[RED]),                 # 8
        stop(1800, [7, 8], END),                         # 9
    ]),
    level([  # level 4: soldiers, riders and chiefs; dialogue 4 with the shieldman, who then fights
        HERO,
        obj(1, 300, 160, params=[RED]),                  # 1
        obj(5, 380, 165, params=[HEALTH]),               # 2
        stop(480, [1, 2]),                               # 3
        obj(6, 650, 158, params=[RED]),                  # 4
        obj(1, 760, 168, params=[BLUE]),                 # 5
        stop(900, [4, 5]),                               # 6
        obj(5, 1100, 160, params=[RED]),                 # 7
        obj(6, 1250, 155, params=[HEALTH]),              # 8
        stop(1400, [7, 8]),                              # 9
        obj(23, 1800, box=(1400, 1850)),                 # 10 the actor of dialogue 4
        obj(15, 1760, 165, box=HIDDEN, params=[RED, -1, -1, 1]),  # 11 its shieldman
        stop(1850, [11], END),                           # 12
        wave(1680, [11], -1, delay=3),                   # 13 brings it just after x 1680, where dialogue 4
        # starts and loads its image
    ]),
    level([  # level 5: soldiers, riders and shieldmen, whose images level 4 leaves loaded
        HERO,
        obj(1, 300, 160, params=[RED]),                  # 1
        obj(6, 400, 155, params=[HEALTH]),               # 2
        stop(500, [1, 2]),                               # 3
        obj(15, 700, 165, params=[RED]),                 # 4
        obj(1, 800, 158, params=[RED]),                  # 5
        stop(950, [4, 5]),                               # 6
        obj(6, 1300, 160, params=[HEALTH]),              # 7
        obj(15, 1450, 165, params=[RED]),                # 8
        stop(1800, [7, 8], END),                         # 9
    ]),
    level([  # level 6: the images follow the play: chiefs (loaded at the start), the shieldman
        # (its setup unloads theirs; its fall loads the bosses'), the first boss, whose cursed ball
        # starts the ride, then the sorcerer (its setup unloads the riders')
        HERO,
        obj(5, 250, 160, params=[HEALTH]),               # 1
        obj(5, 330, 168, params=[RED]),                  # 2
        stop(380, [1, 2]),                               # 3
        obj(15, 440, 160, box=(381, 600), params=[HEALTH]),  # 4
        stop(480, [4], box=(381, 480)),                  # 5 holds the player before x 500
        obj(14, 700, 160, params=[1]),                   # 6 the first boss (flag 0), met past x 500
        stop(800, [6], box=(481, 800)),                  # 7 held past camera 500 until the player rides
        obj(18, 1300, 150), obj(18, 1700, 170), obj(18, 2200, 152),  # 8, 9, 10 spears: ride past
        # 11 the sorcerer: its box meets the view once the camera passes 2722, as the ride ends
        obj(14, 2860, 160, box=(2899, 3100)),
        stop(3050, [11], END),                           # 12
    ]),
]


def o_bin():
    names = u16(len(NAMES)) + b"\0" * (4 * len(NAMES)) + b"".join(utf(n) for n in NAMES)
    scenes = u16(len(LEVELS)) + b"".join(u32(e) for e in ends(LEVELS)) + b"".join(LEVELS)
    kinds = 25
    anims = u16(kinds) + b"".join(u16(k) + animation(k) for k in range(kinds))
    sections = [names, scenes, anims]
    return u16(len(sections)) + b"".join(u32(e) for e in ends(sections)) + b"".join(sections)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"o.bin": o_bin(), "pal.bin": pal_bin(), "sound.bin": sound_bin()}
    for name, w, h, rgb in IMAGES.values():
        files[name] = png(w, h, rgb)
    for name, (w, h, rgb) in FIXED.items():
        files[name] = png(w, h, rgb)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
