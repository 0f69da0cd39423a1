stage2
map WIDTH BG / player X Y / trigger TYPE A [B] / spawn KIND STATE X Y / say TEXT / scene TEXT / goto STATE
map 480 62
player 40 150
trigger 自动触发 0
scene 城门已破。^将军独自杀入敌营，^最后的决战开始了。
trigger 时间触发 10
say 敌将就在前方！
spawn 箱子 STAND 120 170
spawn BOSS1 STAND 300 150
trigger 人数触发 ALL_DEAD
goto GAME_END
