package unnamed;

public final class Actor implements GameConstants
{
    // Switches the actor to a new command. Leaving some commands resets their state first;
    // entering a command sets up its mode and may chain into another command.
       final void setCommand(byte cmd)
    {
        if(kind!=1)
            return;
        if(command==cmd)
            return;
        // Command 15 is never left, so its entry step (including the team size decrement) runs at
        // most once per actor.
        if(command==15)
            return;
        if(index<WorldMap.actorRangeStart||index>WorldMap.actorRangeStart+WorldMap.actorRangeCount)
            return;

        // Exit steps for the old command run before it is overwritten. Leaving 24 gives back the
        // slot that entering 24 did not release.
        switch(command)
        {
            case 10:
                isLocked=false;
                break;

            case 12:
                // Leaving command 12 restores the bounce values that entering it changed.
                bounceY=43690;
                bounceX=43690;
                break;

            case 17:
                drawLayer=2;
                break;

            case 24:
                finishTurn();
                releaseSlot();
                WorldMap.resetTimer();
                break;
        }

        // The command is stored before the entry steps run, so nested setCommand calls below see
        // the new command and pass the same-command check.
        command=cmd;
        state[2]=0;

        // Only commands that break out of this switch (4 and 5) reach the shared tail below; every
        // other case returns first.
        switch(command)
        {
            case 1:
                if(Game.tutorialActive)
                {
                    switch(cooldown)
                    {
                        case 23:
                            Game.showTalk(8);
                            break;
                    }
                }
                resetVelocity();

                if(Game.gameState!=14)
                    setMode(7);

                if(this==Game.currentUnit||hit)
                {
                    queueWarning();
                }
                else
                {
                    state[4]=0;
                    shortParams[0]=(short)Game.randomRange(40,280);
                }
                return;

            case 2:
                if(WorldMap.followActive)
                    WorldMap.followActor(Game.cameraMode);
                return;

            case 3:
                if(Game.stepCount>=getTurnCost())
                {
                    // The turn's actions are used up, so this falls back to command 0 instead of
                    // setting up command 3.
                    setCommand((byte)0);
                    return;
                }
                state[9]=0;
                idleTime=0;
                if(state[5]==1)
                    flags|=1;
                if(state[15]==34&&state[12]==1)
                    setCommand((byte)27);
                if(state[15]==35&&state[12]==1)
                {
                    setCommand((byte)34);
                    return;
                }
                return;

            case 4:
                break;

            case 5:
            {
                int steps;
                if(Game.currentUnit.state[15]==12)
                    steps=2;
                else
                    steps=8;
                // Steps 2 give a delay of 14 and steps 8 give a delay of 44.
                delay=(steps+1)*5-1;
                break;
            }

            case 7:
                state[8]=0;
                // Positions are 16.16 fixed point, so 65536 is one pixel.
                boolean pathBlocked=WorldMap.drawSegment(posX, posY, posX, posY + GameConstants.MAX_ACTOR_HEIGHT - 65536,false,0)==0;
                if(pathBlocked)
                {
                    setMode(23);
                    // Records the starting height, which command 8 compares with posY to work out
                    // the landing bonus.
                    pendingY=posY;
                    bonus=0;
                    pathBlocked=WorldMap.drawSegment(posX, posY + GameConstants.MAX_ACTOR_HEIGHT, posX, posY + GameConstants.MAX_ACTOR_CLIMB_FALL,false,0)==0;
                    if(pathBlocked)
                    {
                        // A second blocked test below the actor makes the later landing use mode
                        // 38 instead of 25.
                        state[8]=1;
                    }
                }
                else
                {
                    setMode(21);
                }
                return;

            case 8:
                if(subState==24)
                {
                    int _d=(posY-pendingY);
                    if(Math.abs(_d)> GameConstants.MIN_FALL)
                    {
                        if((_d)>GameConstants.MAX_FALL_SPEED)
                            _d=GameConstants.MAX_FALL_SPEED;
                        // Scales the clamped fall distance to 0..30 in 16.16 fixed point. Example:
                        // a fall of half of MAX_FALL_SPEED gives 15, and a full fall gives 30. Any
                        // movement over MIN_FALL that comes out at zero or below, including a
                        // rise, is raised to 1.
                        bonus=(int)(((long)(_d*30)<<16)/GameConstants.MAX_FALL_SPEED)>>16;
                        if(bonus<=0)
                            bonus=1;
                        if(bonus>30)
                            bonus=30;
                    }
                    else
                    {
                        bonus=0;
                    }

                    if(state[8]==1)
                    {
                        setMode(38);
                        Game.playSound(19);
                    }
                    else
                    {
                        setMode(25);
                        Game.playSound(19);
                    }
                }
                else
                {
                    setMode(22);
                }
                return;

            case 9:
                if(WorldMap.followActive)
                    WorldMap.followActor(Game.cameraMode);
                intParams[2]=posY;
                if(state[7]==0)
                    setMode(3);
                else
                    setMode(10);
                Game.playSound(1);
                return;

            case 10:
                isLocked=true;
                return;

            case 11:
                setMode(12);
                return;

            case 12:
                bounceY=21845;
                bounceX=13107;
                setMode(1);
                Game.playSound(19);
                intParams[2] = posY;
                return;

            case 13:
                isLocked=true;
                if(Game.currentUnit!=null)
                    if(Game.currentUnit.state[12]==1)
                        if(state[3]==0)
                        {
                            // Hits are counted only while the current actor has state[12]==1. With
                            // state[3]==0, an ally hit needs differs to return false.
                            if(!differs(Game.currentUnit.state[3],state[3])&&!Game.isTurnLocked())
                                Game.allyHits++;
                        }
                        else
                        {
                            if(!Game.isTurnLocked())
                                Game.enemyHits++;
                        }

                if(state[12]==1)
                    Game.playSound(20);
                else
                    Game.playSound(0);

                // Command 13 overwrites any outcome already set, while command 14 only sets one
                // when none exists yet.
                if(Game.currentUnit.state[15]!=24)
                {

                    Game.outcomeSet =true;
                    if(state[12]==1)
                    {
                        Game.outcomePlayer =true;
                        Game.outcomeCode=1;
                    }
                    else
                    {
                        Game.outcomePlayer =false;
                        Game.outcomeCode=1;
                    }
                }
                setMode(9);
                return;

            case 14:
                dirty= true;
                if(!Game.outcomeSet)
                {
                    Game.outcomeSet =true;
                    if(state[12]==1)
                    {
                        Game.outcomePlayer =true;
                        Game.outcomeCode=1;
                    }
                    else
                    {
                        Game.outcomePlayer =false;
                        Game.outcomeCode=0;
                    }
                }
                isLocked=true;
                if(Game.currentUnit!=null)
                    if(Game.currentUnit.state[12]==1)
                        if(state[3]==0)
                        {
                            if(!differs(Game.currentUnit.state[3],state[3])&&!Game.isTurnLocked())
                                Game.allyHits++;
                        }
                        else
                        {
                            if(!Game.isTurnLocked())
                                Game.enemyHits++;
                        }
                setMode(26);
                drawLayer =6;
                resetVelocity();
                // 131072 is 2 << 16 in the 16.16 position units.
                velocityY = 131072;
                // The sound plays only when the actor's screen row is strictly between
                // cameraLimitY and cameraLimitY + 21.
                if ((posY >> 16) > WorldMap.cameraLimitY&&(posY >> 16) < WorldMap.cameraLimitY + 21)
                    Game.playSound(4);
                return;

            case 15:
                isLocked=true;
                moveIndex=7;
                flags&=~0x40;
                setAnimation(Game.deathAnims[state[3]]);
                drawLayer=2;
                performAction(posX>>16,posY>>16,29);
                hit=false;
                dead=false;
                intParams[9]=0;
                WorldMap.fireTriggers((short)61,this,false);
                // Runs once per actor because command 15 is final.
                Game.teamSizes[state[3]]--;
                return;

            case 16:
                state[10]=1;
                return;

            case 17:
                setMode(7);
                drawLayer=6;
                Game.setBattleState(3);
                return;

            case 18:
                Game.stepCount++;
                releaseSlot();
                setMode(19);
                return;

            case 19:
                Game.stepCount++;
                releaseSlot();
                setMode(43);
                return;

            case 20:
                if(Game.currentUnit!=null)
                    setDirection(Game.currentUnit.state[5]);
                setMode(14);
                velocityX = state[5]*786432;
                velocityY = 0;
                state[13]=1;
                return;

            case 21:
                setMode(60);
                return;

            case 22:
                setMode(64);
                return;

            case 23:
                cooldown=23;
                setMode(45);
                velocityY=0;

                if(Game.teamWeapons[state[3]][8]!=-1)
                    if(Game.teamWeapons[state[3]][8]!=0)
                    {
                        Game.teamWeapons[state[3]][8]--;
                        Game.useItem(this,8);
                    }
                state[14]=0;
                return;

            case 24:
                Game.stepCount++;
                lastActionTime=Input.now();
                return;

            case 25:
                cooldown=25;
                return;

            case 26:
                if(!Game.isTutorial())
                    finished=true;
                setAnimation(Game.victoryAnimations[state[3]]);
                flags&=~0x40;
                return;

            case 27:
                setMode(49);
                return;

            case 28:
                Game.stepCount++;
                releaseSlot();
                setMode(81);
                lastActionTime=Input.now();
                return;

            case 29:
            {
                Actor worker;
                WorldMap.stopTimer();
                Game.postMessage(386, -1);
                setMode(41);


                // Only one carried actor exists at a time; the old one is removed before a new one
                // is allocated.
                if(carried!=null)
                {
                    WorldMap.removeActor(carried.index);
                    carried=null;
                }

                if(Game.currentUnit.state[12]==0)
                {
                    clickX=WorldMap.actors[lastCandidate].posX;
                    clickY=WorldMap.actors[lastCandidate].posY;
                    leader=WorldMap.actors[lastCandidate];
                }

                carried=WorldMap.spawnActor(4);
                carried.spawn(4, clickX <<16, clickY<<16);
                carried.setFrame(6);
                commandActive=false;
                worker=WorldMap.spawnActor(25);
                worker.posX=clickX;
                worker.flags=worker.flags|1;
                worker.setFrame(5);
                worker.setAnimation(24);
                // The worker starts 200 px above the leader on screens taller than 220 px,
                // otherwise 120 px, shifted into 16.16.
                worker.posY=leader.posY-(((GameConstants.SCREEN_HEIGHT>220)?(200):(120))<<16);
                return;
            }

            case 30:
                return;

            case 31:
                setMode(46);
                flags&=~0x40;
                return;

            case 32:
                Game.windSetting=0;
                spawnUnit(intParams[3], 0, -100, 1, (byte)13, true);
                Game.setBattleState(5);
                WorldMap.setCameraMode(3);
                return;

            case 33:
                commandActive=false;
                spawnUnit(intParams[3], 0, -50, 1, (byte)21, true);
                WorldMap.setCameraMode(3);
                commandActive=false;
                Game.setBattleState(5);
                Game.playSound(11);
                return;

            case 34:
                setMode(80);
                return;

            case 35:
                // Command 35 stays in place until its animation ends and then chains into command
                // 1.
                if(isAnimationFinished())
                {
                    setMode(7);
                    setCommand((byte)1);
                }
                return;

            default:
                return;
        }
        // This shared tail runs last, so a command whose turn actions are already used up drops to
        // command 0 after its own setup.
        if (state[15]!=33)
            Game.postMessage(386,-1);
        // 327680 is 5 << 16.
        idleTime=327680;
        state[9]=0;

        if(Game.stepCount >= getTurnCost())
        {
            setCommand((byte)0);
        }

    }

    /**
     * Draws the actor at its screen position together with the markers, labels and
     * effects that belong to its current command.
     */
    final void drawActor(RenderTarget g)
    {
        // The low three bits of flags are passed through as the draw flags.
        int d=(flags&7);
        int _x=0+(posX >>16)-WorldMap.cameraWorldX,_y=0+(posY >>16)-WorldMap.cameraWorldY;
        TileSprite sprite =Game.sprites[moveIndex];

        // A negative subState draws nothing and leaves the tint unchanged.
        if(subState<0)
            return;

        if(!Game.tutorialActive)
        {
            // && binds tighter than ||, so command 26 is tinted even for the current actor or a
            // kind other than 1.
            if(this!=Game.currentUnit &&kind==1||command==26)
                TileSprite.setTint(target);
        }
        else if(index!=Game.currentUnit.index)
            TileSprite.setTint(0);

        TileSprite.overlayType= -1;
        if(kind==1)
            TileSprite.overlayType =state[15];

        sprite.drawFrame(subState,animFrame,_x,_y,d);

        if(state[15]==23)
            if(command==1)
                if(command==3)
                    if(command==4)
                        Game.sprites[2].drawSprite(232,_x,_y,d);

        // Breaking out through this label skips the drawEffects call at the end of the case. Case
        // 32 uses a plain break, so it still reaches that call.
        drawSwitch:
        switch(command)
        {
            case 1:
            case 3:
            case 39:
                if(state[15]==26)
                {
                    if(intParams[5]>32768)
                        Game.sprites[1].drawSprite(337,_x,_y,d);
                    else if(intParams[5]>16384)
                        Game.sprites[1].drawSprite(338,_x,_y,d);
                    else
                        Game.sprites[1].drawSprite(339,_x,_y,d);
                }
                if((Game.gameState!=9||index==Game.focusedIndex ||Game.showAllHealth)&&Game.turnPhase()!=4&&!Game.isTutorial()&&(!Game.cameraLocked ||WorldMap.actors[WorldMap.followKey]!=this))
                {
                    // Health mode 4 shows a fixed 1000, mode 3 shows health divided by 100, and
                    // any other mode shows raw health.
                    if(Game.healthMode==4)
                    {
                        drawLabel(_x,_y);
                        playSound(1000,_x,_y-34,false);
                    }
                    else if(Game.healthMode==3)
                    {
                        drawLabel(_x,_y);
                        playSound(health/100,_x,_y-34,false);
                    }
                    else
                    {
                        drawLabel(_x,_y);
                        playSound(health,_x,_y-34,false);
                    }
                }
                switch(state[15])
                {
                    case 5:
                    case 11:
                        if(commandActive)
                            Game.sprites[6].drawSprite(facing==-1?2:1,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,0);
                        break drawSwitch;

                    case 6:
                        if(commandActive)
                            Game.sprites[6].drawSprite(0,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,facing==-1?1:0);
                        else if(command==3||command==39)
                            drawEffects(_x,_y);
                        break drawSwitch;

                    case 9:
                    case 24:
                        break drawSwitch;

                    case 14:
                        if(commandActive)
                        {
                            int frame=0;
                            if(isBlocked(WorldMap.cameraCenterX<<16,WorldMap.cameraCenterY<<16))
                                frame=4;
                            Game.sprites[6].drawSprite(frame,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,facing==-1?1:0);
                        }
                        break drawSwitch;

                    case 17:
                    case 28:
                        if(commandActive)
                            Game.sprites[6].drawSprite(0,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,facing==-1?1:0);
                        break drawSwitch;

                    case 20:
                        // Drawing has side effects: releasing key 10252 switches the mode here.
                        if(!Input.isHeld(10252))
                            setMode(70);
                        break drawSwitch;

                    case 27:
                        if(!Input.isHeld(10252))
                            setMode(88);
                        break drawSwitch;

                    case 32:
                        if(!Input.isHeld(10252))
                            setMode(72);
                        break;

                    case 102:
                        if(commandActive)
                            Game.sprites[6].drawSprite(4,(clickX >>16)-WorldMap.cameraWorldX,(clickY >>16)-WorldMap.cameraWorldY,0);
                        break drawSwitch;

                    default:
                        break;
                }
                if(command==3||command==39||command==5)
                    drawEffects(_x,_y);
                break;

            case 4:
            case 5:

                switch(state[15])
                {
                    case -1:
                    case 5:
                    case 8:
                    case 11:
                    case 14:
                    case 17:
                    case 24:
                    case 28:
                    case 29:
                    case 102:
                        break;

                    default:
                        drawEffects(_x,_y);
                        break;
                }
                break;

            case 17:
                Game.sprites[8].drawSprite(0,GameConstants.SCREEN_WIDTH/2,GameConstants.SCREEN_HEIGHT/2,0);
                break;

            case 25:
                playSound(intParams[7]>>16,_x,_y-40,true);
                break;
        }

        if(command==3&&!Input.isHeld(10252))
        {
            switch (state[15])
            {
                case 10:
                    Game.sprites[1].drawSprite(341,_x,_y,d);
                    break;

                case 22:
                    Game.sprites[1].drawSprite(340, _x, _y,d);
                    break;
            }
        }

        if(kind==1)
            TileSprite.setTint(-1);


        if(Game.tutorialActive)
            return;

        // Reads as (not the locked focus and kind 1 and state[19]==1) or (kind 1 and state[21]>0).
        // The marker blinks by drawing only on even frames.
        if((!Game.cameraLocked ||WorldMap.actors[WorldMap.followKey]!=this)&&kind==1&&state[19]==1||kind==1&&state[21]>0)
            if((Game.tick &1)==0)
                Game.sprites[9].drawFrame(10,Game.tick %5,_x,_y-65,0);
    }

    /**
     * Changes the setting with the left and right keys, handles the two shortcut keys
     * that leave the level, and keeps the setting within its limits.
     */
    static void handleKeys()
    {
        // Each press moves the setting by a third of windLimit, using integer division. Example:
        // windLimit 90 gives steps of 30.
        if(Input.isPressed(2052))
            Game.windSetting-=Game.windLimit/3;
        if(Input.isPressed(8200))
            Game.windSetting+=Game.windLimit/3;

        if(Input.isPressed(32))
        {
            alarm = false;
            finished = false;

            // Elapsed time and level number are saved and restored around setState(5), so they
            // come out unchanged.
            long l=Game.elapsedTime;
            int count=Game.levelNumber;

            Game.setBattleState(5);

            Game.elapsedTime=l;
            Game.levelNumber=count;

            Game.setBattleState(7);
            Game.overlayVisible=false;
            return;
        }
        if(Input.isPressed(8912960))
        {
            alarm = false;
            finished = false;

            long l=Game.elapsedTime;
            int count=Game.levelNumber;

            Game.setBattleState(5);

            Game.elapsedTime=l;
            Game.levelNumber=count;

            // This shortcut also restores the setting from cooldownA and applies it before
            // leaving.
            Game.windSetting=cooldownA;

            WorldMap.updateParticleDrift();

            Game.setBattleState(7);
            Game.overlayVisible=false;
            return;
        }
        // Clamps the setting to ±(windLimit - 10), e.g. ±80 for a limit of 90. Both shortcut paths
        // return before this clamp.
        if(Game.windSetting>Game.windLimit-10)
            Game.windSetting=Game.windLimit-10;
        if(Game.windSetting<-(Game.windLimit-10))
            Game.windSetting=-Game.windLimit+10;
        WorldMap.updateParticleDrift();

    }

    static int frameCounter=0;
    static int facing=1;
    static boolean finished =false;
    static boolean alarm=false;
    static int cooldownA = 0;
    static boolean dirty= false;
    static int stepCounter=0;
    static boolean isSelected=false;
    static long totalTime=0L;

    private static int lastCandidate=-1;
    private static int idleTime;
    private static int rangeLong=330;
    private static boolean paused2=false;
    private static int maxAttempts=7;
    private static int pendingY;
    static Actor leader;

    /**
     * Static fields are shared by all actors, so only one click position, carried actor and leader
     * exist at a time.
     */
    static int clickX;
    static int clickY;
    static boolean commandActive;
    static int inputFlags;
    static int bonus;// bonus from the fall height
    static Actor carried;

    int kind;
    int index;
    int anchor;
    int flags;
    int posX;
    int posY;
    int drawLayer;
    long lastActionTime;
    byte[] state;
    byte command;
    int health;
    private int delay;
    boolean hit;
    boolean dead;
    private int cooldown;
    int target = -1;
    int velocityX;
    int velocityY;
    private int bounceX;
    private int bounceY;
    boolean isLocked;
    int moveIndex;
    int subState;
    private int animFrame;
    int[] intParams;
    short[] shortParams;
    boolean alive;
    boolean active;

}
