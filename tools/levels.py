# Writes the game's data files (src/main/resources/config.bin, scenes.bin, animation.bin), as
# DataInputStream reads them: big-endian. Run from the project root: python3 tools/levels.py
import struct

# animations: frames of (width, height, colour); 0 is the player, standing then ducking
ANIMS = [[(16, 32, 0x2040ff), (16, 20, 0x2040ff)], [(16, 32, 0xd02020)], [(64, 8, 0x806040)],
         [(16, 16, 0xd08020)], [(24, 40, 0x801010)], [(16, 24, 0x606060)]]
# object types: (animation, hit points, wake-up distance in 16 px columns)
SOLDIER, PLATFORM, CRAWLER, HEAVY, TURRET = range(5)
TYPES = [(1, 1, 8), (2, 0, 0), (3, 1, 6), (4, 4, 8), (5, 2, 0)]

def level(cols, floor, soldiers=(), crawlers=(), heavies=(), platforms=(), turrets=()):
    objs = [(SOLDIER, x, floor - 32) for x in soldiers] + [(CRAWLER, x, floor - 16) for x in crawlers]
    objs += [(HEAVY, x, floor - 40) for x in heavies] + [(PLATFORM, x, y) for x, y in platforms]
    objs += [(TURRET, x, y - 24) for x, y in turrets]  # (x, top of the platform it stands on)
    return cols, floor, objs

LEVELS = [
    level(30, 320, soldiers=[120]),
    level(40, 320, soldiers=[200, 420], platforms=[(160, 262)], turrets=[(200, 262)]),
    level(40, 320, soldiers=[300], crawlers=[180, 520]),
    level(50, 320, soldiers=[600], heavies=[250], platforms=[(330, 262)], turrets=[(370, 262)]),
    level(40, 480, soldiers=[350], crawlers=[550], platforms=[(100, 420), (150, 362), (100, 304), (150, 246)],
          turrets=[(190, 246)]),
    level(50, 320, soldiers=[200, 260], crawlers=[400], heavies=[650]),
    level(50, 480, soldiers=[400], crawlers=[600], heavies=[700], platforms=[(120, 420), (170, 362), (120, 304)],
          turrets=[(210, 362), (124, 304)]),
    level(60, 320, soldiers=[400, 850], crawlers=[200, 240], heavies=[500], platforms=[(600, 262)],
          turrets=[(640, 262)]),
    level(60, 560, soldiers=[500, 900], crawlers=[700], heavies=[400],
          platforms=[(100, 500), (150, 442), (100, 384), (150, 326), (100, 268)], turrets=[(104, 384), (104, 268)]),
    level(64, 480, soldiers=[200, 300, 950], crawlers=[450, 500], heavies=[700, 850],
          platforms=[(560, 420), (610, 362)], turrets=[(600, 420), (650, 362)]),
]

scenes, offsets, masks = b"", [], []
for cols, floor, objs in LEVELS:
    offsets.append(len(scenes))
    data = b"".join(struct.pack(">hhh", *o) for o in objs)
    scenes += struct.pack(">hih", cols, floor, len(objs))
    scenes += b"".join(struct.pack(">i", 6 * i) for i in range(len(objs) + 1)) + data
    masks.append(1 | sum({1 << TYPES[t][0] for t, x, y in objs}))
offsets.append(len(scenes))

config = struct.pack(">b", len(LEVELS)) + b"".join(struct.pack(">i", o) for o in offsets)
config += struct.pack(">b", len(ANIMS)) + b"".join(struct.pack(">q", m) for m in masks)
config += struct.pack(">b", len(TYPES)) + b"".join(struct.pack(">bbb", *t) for t in TYPES)

entries = [struct.pack(">b", len(a)) + b"".join(struct.pack(">hhi", *f) for f in a) for a in ANIMS]
starts = [sum(len(e) for e in entries[:i]) for i in range(len(entries) + 1)]
animation = struct.pack(">h", len(ANIMS)) + b"".join(struct.pack(">i", o) for o in starts) + b"".join(entries)

for name, blob in (("config", config), ("scenes", scenes), ("animation", animation)):
    with open("src/main/resources/%s.bin" % name, "wb") as f:
        f.write(blob)
