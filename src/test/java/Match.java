/** Test helper: a seeded match run through the game's own start and tick. */
class Match
{
    static void start(int human, int ticksPerMinute)
    {
        BattleState.humanSide = human;
        Engine.ticksPerMinute = ticksPerMinute;
        Engine.keys = Engine.hits = 0;
        // The fixed seed makes every run of a test play the same match.
        Engine.random.setSeed(5);
        Engine.startMatch();
    }

    /** Ticks until play is live after the kick-off. */
    static void live()
    {
        // Play is live when gameMode is 0 and scene has reached 5. 400 ticks bound the wait.
        for(int i = 0; i < 400 && (BattleState.gameMode != 0 || BattleState.scene < 5); i++)
            Engine.tick();
    }

    static void ticks(int n)
    {
        for(int i = 0; i < n; i++)
            Engine.tick();
    }
}
