stage1
map WIDTH BG / player X Y / trigger TYPE A [B] / spawn KIND STATE X Y / say TEXT / scene TEXT / goto STATE
map 720 61
player 40 150
trigger 自动触发 0
say 敌兵就在前方。^方向键走动，5键攻击，^0键绝招。
spawn 箱子 STAND 150 130
trigger 坐标触发 200
spawn 红兵 STAND 330 130
spawn 蓝兵 STAND 340 180
trigger 人数触发 ALL_DEAD
spawn 屏风 STAND 420 170
spawn 刀兵 STAND 520 150
trigger 时间触发 20
spawn 斧兵 STAND 560 130
trigger 精灵触发 斧兵
say 出口就在前面。
trigger 行列触发 42 9
goto GAME_SAVE
