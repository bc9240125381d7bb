#!/usr/bin/env python3
"""Writes the game's content set into this folder: placeholder images (blank, one flat colour, of
the size and frame count the code cuts them into), the item, sprite and skill tables, the map, the
scripts, silent music and the three pak archives.  Run: python3 src/main/resources/make_data.py

Pak format (read by ResourceLoader): int entry count, then per entry writeUTF(name), int offset of
its data from the end of this index, int length; then the data.  Numbers are big-endian.
Text entries are UTF-8 with a byte order mark; scripts end their lines with CR LF."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(w, h, rgba=(128, 128, 128, 255)):
    row = b'\0' + bytes(rgba) * w
    raw = zlib.compress(row * h)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def table(rows):
    return struct.pack('>H', len(rows)) + b''.join(struct.pack('>%dh' % len(r), *r) for r in rows)


def text(s):
    return b'\xef\xbb\xbf' + s.encode('utf-8')


def script(lines):
    return text('\r\n' + '\r\n'.join(lines) + '\r\n')


def pak(entries):
    index, data = b'', b''
    for name, blob in entries.items():
        n = name.encode('utf-8')
        index += struct.pack('>H', len(n)) + n + struct.pack('>ii', len(data), len(blob))
        data += blob
    return struct.pack('>i', len(entries)) + index + data


def midi():
    track = bytes.fromhex('00FF510307A120' '8300FF2F00')
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def write(rel, blob):
    path = os.path.join(HERE, rel.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(blob)


# items: equipment first (kind = slot 0..3), then potions (5 HP, 6 MP, 7 both), then other things (8)
ITEMS = [  # name, desc, kind, class, level, hp, mp, attack, defence
    ('布帽', '防御+2', 0, 9, 1, 0, 0, 0, 2), ('布衣', '生命+20', 1, 9, 1, 20, 0, 0, 0),
    ('木剑', '攻击+5', 2, 9, 1, 0, 0, 5, 0), ('草鞋', '防御+1', 3, 9, 1, 0, 0, 0, 1),
    ('铁剑', '攻击+10', 2, 9, 5, 0, 0, 10, 0),
    ('小还丹', '恢复生命50', 5, 9, 0, 50, 0, 0, 0), ('回气丹', '恢复法力30', 6, 9, 0, 0, 30, 0, 0),
    ('大还丹', '恢复生命和法力', 7, 9, 0, 100, 50, 0, 0)]
ITEMS += [('杂物%d' % i, '没有用处', 8, 9, 0, 0, 0, 0, 0) for i in range(8, 29)]
ITEMS += [('炸弹', '按*键放置', 8, 9, 0, 0, 0, 0, 0), ('信物', '村长的信物', 8, 9, 0, 0, 0, 0, 0)]
# skills, row i named as GameUtil.skillNames[i]: MP cost (col 2), power (col 3); 0 and 1 heal, and 1, 3, 6, 7
# and 10 reach every target
SKILLS = [('恢复术', '恢复一人生命', 5, 40), ('天使之泪', '恢复全体生命', 12, 30), ('圣光弹', '以圣光攻击一个敌人', 4, 30),
          ('火雨术', '降下火雨攻击全体敌人', 8, 20), ('弹雷金刚', '以雷电攻击一个敌人', 8, 35),
          ('黑暗光球', '以暗球攻击一个敌人', 10, 40), ('流星斩', '召来流星攻击全体敌人', 12, 30),
          ('剑刃风暴', '以剑风攻击全体敌人', 14, 35), ('水晶之星', '以水晶攻击一个敌人', 10, 45),
          ('火焰爆弹', '以爆炎攻击一个敌人', 9, 40), ('陨落术', '召来陨石攻击全体敌人', 16, 45),
          ('召鬼术', '召来恶鬼攻击一个敌人', 12, 50), ('玄异光环', '以光环攻击一个敌人', 20, 80)]
# sprite kinds: kind, sheet, HP, MP, gauge rate, gauge size, EXP, attack, defence, cell w, h, box x, y, w, h,
# speed, counter skill, unused
HERO = [0, 1, 120, 40, 6, 100, 0, 14, 5, 16, 16, 2, 8, 12, 8, 4, 0, 0]
SPRITES = [('主角', '勇敢的少年', HERO), ('阿青', '同伴', [1, 2, 100, 60, 5, 100, 0, 10, 4] + HERO[9:]),
           ('阿紫', '同伴', [2, 3, 90, 80, 5, 100, 0, 9, 3] + HERO[9:])]
SPRITES += [('路人%d' % i, '村民', [3, 4, 1, 0, 0, 100, 0, 0, 0] + HERO[9:]) for i in range(3, 10)]
SPRITES += [('村长', '新手村的村长', [3, 4, 1, 0, 0, 100, 0, 0, 0] + HERO[9:]),
            ('强盗', '拦路的强盗', [13, 5, 1, 0, 0, 100, 0, 0, 0] + HERO[9:]),
            ('商人', '卖药的商人', [3, 4, 1, 0, 0, 100, 0, 0, 0] + HERO[9:]),
            ('强盗', '拦路的强盗', [13, 5, 40, 0, 3, 100, 60, 6, 1] + HERO[9:]),
            ('野狼', '山里的野狼', [14, 5, 30, 0, 4, 100, 40, 5, 1] + HERO[9:]),
            ('头目', '强盗的头目', [16, 5, 1, 0, 0, 100, 0, 0, 0] + HERO[9:]),
            ('头目', '强盗的头目', [16, 5, 900, 0, 9, 100, 500, 300, 80] + HERO[9:])]


def pairs(rows):
    return text(''.join('%s|%s|' % (r[0], r[1]) for r in rows))


W, H = 20, 20
FLOOR, WALL = 1, -2
cells = [[FLOOR] * W for _ in range(H)]
for i in range(W):
    cells[0][i] = cells[H - 1][i] = WALL
for j in range(H):
    cells[j][0] = cells[j][W - 1] = WALL
for i in range(4, 9):
    cells[12][i] = WALL          # a wall in the middle of the village
cells[3][3] = -3                 # the chest: a blocked cell, opened with 5
cells[17][10] = 4                # the exit
cells[5][15] = 4                 # the shrine with a question
cells[8][3] = 4                  # the old well: a cut-scene
cells[3][17] = 4                 # the grass: random encounters from here on
LABELS = [(3 * W + 3, 'chest.s'), (17 * W + 10, 'exit.s'), (5 * W + 15, 'shrine.s'), (8 * W + 3, 'well.s'),
          (3 * W + 17, 'grass.s')]
m = struct.pack('bbbb', W, H, 16, 16) + b''.join(struct.pack('bb', c, 0) for row in cells for c in row)
m += struct.pack('b', len(LABELS)) + b''.join(struct.pack('>hB', c, len(n)) + n.encode() for c, n in LABELS)

SCRIPTS_CO = {
    '/start.s': ['M/co.pak', 'r和村长谈话，然后打倒东边的强盗。', 'N0,2,false', 'N0,0,false', 'O5,false', '6/m0.s'],
    '/m0.s': ['H新手村', '3/0.m,/t0.i', '05,5', 'Zbg1', '<10,d,8,4,false,true,/elder.s,村长', 'c10,1,true',
              '9b0=1,nobandit', '<11,l,14,10,false,true,/bandit.s,强盗', 'nobandit:',
              '<15,u,16,16,false,true,/boss.s,头目', 'e1,14', 'z0', 'I'],
    '/boss.s': ['1头目,此路不通！,0', 'X', 'D'],
    '/grass.s': ['ftrue,0,1', '4草丛里好像有东西。,1000'],
    '/elder.s': ['9say0=1,again', 'q1,0,true', '1村长,年轻人，欢迎来到新手村！这瓶药水送给你。,0', 'O5,true', '8say0=1', ';',
                 'again:', '1村长,去东边打倒强盗吧。,0'],
    '/bandit.s': ['9b0=1,won', '1强盗,想过去？先打赢我！,0', '8b0=1', 'X', 'D', 'won:', '1强盗,我认输了……,0', 'E'],
    '/chest.s': ['9box0=1,empty', 'O2,true', '8box0=1', ';', 'empty:', '4箱子是空的。,1000'],
    '/shrine.s': ['R石碑上写着：你要走哪条路？,2,山路,水路', '9answer=1,water', '4你选择了山路。,1000', ';',
                  'water:', '4你选择了水路。,1000'],
    '/well.s': ['9by0=0,', 'F1,2', '=0,16,4', '7cg1,1,1,0,古井边，一阵风吹过。,1', '8by0=1', 'a'],
    '/exit.s': ['9b0=1,ending', '4强盗还挡着路呢。,1500', ';', 'ending:', '{2', '4恭喜通关！,3000,true', '20'],
}
SCRIPTS_MA = {'/var.s': ['8lv=1'], '/end.s': ['4全军覆没……,3000,true', '20'],
              # the prologue: b (pictures and the frames they show at) must come first, then ` (one text each)
              '/story.s': ['b3,/s1.i,10,/s2.i,40,/s3.i,50',
                           '`3,很久以前，新手村外来了一伙强盗，村民们再也不敢出村。,村里有个少年，他决心打倒强盗，让大家重新走出村子。,'
                           '他的旅程，就从这里开始……']}


def main():
    flat = {}
    for name, (w, h) in {
            '/tb0.i': (32, 32), '/tb1.i': (32, 32), '/tb2.i': (32, 32), '/hp.i': (8, 8), '/fight.i': (100, 20),
            '/tx2.i': (160, 32), '/num.i': (66, 8), '/arm.i': (496, 16), '/ib.i': (52, 30), '/role.i': (48, 15),
            '/mo.i': (16, 16), '/st.i': (16, 16), '/p.i': (16, 16), '/ar.i': (8, 8), '/1.i': (16, 16),
            '/2.i': (16, 16), '/3.i': (16, 16), '/h1.i': (40, 8), '/h2.i': (40, 8), '/b1.i': (40, 8),
            '/b2.i': (40, 8), '/b3.i': (40, 8), '/mk.i': (32, 32), '/q.i': (8, 8),
            '/a1.i': (32, 16), '/a2.i': (32, 16), '/a3.i': (32, 16)}.items():
        flat[name] = png(w, h)
    for n in range(1, 6):
        flat['/r%d.i' % n] = png(48, 64, (60 * n % 256, 90, 200, 255))
    for n in range(1, 4):
        flat['/s%d.i' % n] = png(136, 64)
    ma = dict(flat)
    ma['/g.arm'] = table([[i, k, c, 0, lv, hp, mp, at, df, 0] for i, (_, _, k, c, lv, hp, mp, at, df) in enumerate(ITEMS)])
    ma['/g.ars'] = pairs(ITEMS)
    ma['/g.spr'] = table([row for _, _, row in SPRITES])
    ma['/g.sps'] = pairs(SPRITES)
    ma['/g1.arm'] = b'\0\0'
    ma['/g1.ars'] = text('')
    ma['/g.ski'] = table([[i, 0, cost, power, 0, 0] for i, (_, _, cost, power) in enumerate(SKILLS)])
    ma['/g.sks'] = pairs(SKILLS)
    for name, lines in SCRIPTS_MA.items():
        ma[name] = script(lines)
    write('/ma.pak', pak(ma))

    co = {'/r.i': png(72, 8, (200, 180, 120, 255)), '/ad.i': png(8, 8), '/0.m': m,
          '/t0.i': png(64, 16, (90, 140, 60, 255))}
    for name, lines in SCRIPTS_CO.items():
        co[name] = script(lines)
    write('/co.pak', pak(co))

    oe = {}
    for name in ['/mg00.i', '/mg01.i', '/mg02.i', '/mgg0.i', '/mg41.i', '/mg42.i', '/mg5.i', '/mgh1.i', '/mgh2.i',
                 '/mg6.i', '/mg7.i', '/mgd2.i', '/a1.i', '/mg81.i', '/mg82.i', '/mgg1.i', '/mgg2.i', '/mgg3.i',
                 '/mg12.i']:
        oe[name] = png(8, 8, (255, 160, 0, 255))
    oe['/mg15.i'] = png(16, 8, (255, 160, 0, 255))
    write('/oe.pak', pak(oe))

    for name, (w, h) in {
            '/logo.png': (120, 60), '/logo1.png': (120, 60), '/UI/list.png': (144, 16),
            '/main/chapter.png': (120, 40), '/main/cp.png': (120, 20), '/main/scroll.png': (64, 40),
            '/main/skin.png': (16, 16), '/main/word1.png': (40, 40), '/main/word2.png': (40, 40),
            '/main/word3.png': (40, 40), '/main/word4.png': (40, 40), '/main/main.png': (456, 24),
            '/main/scroll1.png': (216, 12), '/UI/Menu1.png': (16, 9), '/UI/GameMenu_S.png': (120, 24),
            '/UI/GameMenu_B.png': (160, 32), '/UI/num.png': (70, 10), '/UI/hp.png': (8, 8),
            '/UI/mp.png': (8, 8), '/load0.png': (115, 10), '/load1.png': (115, 10), '/arrow.png': (40, 10),
            '/Emote.png': (792, 24), '/Effect/cloud.png': (32, 16), '/FBG/bg1.png': (240, 160),
            '/cg1.png': (120, 90), '/sms.i': (16, 16)}.items():
        write(name, png(w, h))
    for n in range(3):
        for s in 'AB':
            write('/Effect/Bird%d_%s.png' % (n, s), png(16, 16))
    write('/bg.o', midi())
    write('/ft.o', midi())


if __name__ == '__main__':
    main()
