import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The map's economy as the menus drive it: route cost, bonds, deals, the year-end report and
 * saving. Runs in the emulator, on the display thread.
 */
class GameScreenTest {

    /** Runs the game clock to the end of the current tick. */
    private static void endTick(GameScreen game) {
        game.frameTimer = 9750;
        game.update(0, 0);
    }

    @AfterEach
    void backToMainMenu() throws Exception {
        Emulator.backToMainMenu();
    }

    @Test
    void connectingStationsTakesTheRouteCostFromTheMoney() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            assertTrue(game.trainCount >= 2);
            assertFalse(game.canReach(game.trainCount - 1));
            int price = Emulator.connect(game);
            assertTrue(price > 0);
            assertEquals(1000 - price, game.money);
            assertTrue(game.canReach(game.trainCount - 1));
        });
    }

    @Test
    void routeSearchFindsTheCheapestRouteWhenItsCostsPass255() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            // Rough ground (kind 4, 8 a step), with a wall (kind 5) down the middle that is open
            // only in the bottom row: the cheapest route still takes one step per column and row.
            int w = game.mapWidth;
            int h = game.mapHeight;
            for (int col = 0; col < w; col++) {
                for (int row = 0; row < h; row++) {
                    game.tiles[col][row] = col == w / 2 && row != h - 1 ? 5 : 4;
                }
            }
            // Worked example: a 20 by 20 map costs 8 * (19 + 19) = 304, above 255.
            assertEquals(8 * (w - 1 + h - 1), game.findRoute(0, 0, w - 1, h - 1, 2));
        });
    }

    @Test
    void paydayPlacesNoBuildingOnceTheItemRoomIsUsedUp() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            // 80 over the base count uses up the item room, so payday must add nothing.
            game.itemCount = game.baseItemCount + 80;
            // Every station wants a building and has the room around it for one.
            for (int i = 0; i < game.trainCount; i++) {
                game.itemCapacity[i] = 8;
                game.itemDemand[i][0] = 10;
            }
            game.tick = 11;
            endTick(game);
            // Tick 11 is the last of the year; endTick moves it on to 12, the payday.
            assertEquals(12, game.tick);
            assertEquals(game.baseItemCount + 80, game.itemCount);
        });
    }

    @Test
    void bondBringsMoneyChargesYearlyInterestAndIsRepaidWithInterestDue() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            game.tick = 1;
            // With no debt and a net worth of 100 the first slot offers a bond at 15%.
            Emulator.menu(39).handleEvent(265, 770, 0);
            Railroad.menu.handleEvent(513, 8, 0);
            assertTrue(game.hasBond(0));
            assertEquals(15, game.bondRate(0));
            // 100 to start with plus the bond's 100.
            assertEquals(200, game.money);

            game.tick = 12;
            endTick(game);
            // 15% of 100 is 15 a year: 200 - 15 = 185.
            assertEquals(185, game.money);

            // Four months into the second year: 100 back plus 4/12 of the interest.
            game.tick = 17;
            Emulator.menu(39).handleEvent(265, 770, 0);
            Railroad.menu.handleEvent(513, 8, 0);
            assertFalse(game.hasBond(0));
            // 105 is the 100 back plus 4/12 of 15, which is 5.
            assertEquals(185 - 105, game.money);
        });
    }

    @Test
    void boughtDealEarnsAndIsSoldAtItsPrice() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            // IndustryInfo for the first industry deal, opened as IndustrySelect opens it.
            int d = 0;
            // Kinds 8 to 13 are the industry deals.
            while (game.slotKind(d) < 8 || game.slotKind(d) > 13) {
                d++;
            }
            Railroad.selectedStation = game.slotCar(d);
            Railroad.selectedIndustry = 0;
            // Counts the industries before the deal's stop, so that IndustryInfo finds deal d.
            for (int p = 0; p < game.slotStop(d); p++) {
                if (game.nearbyKindAt(Railroad.selectedStation, p) >= 8 && game.nearbyKindAt(Railroad.selectedStation, p) <= 13) {
                    Railroad.selectedIndustry++;
                }
            }
            RailroadMenuScreen info = Emulator.menu(23);
            assertEquals(d, info.selectedDeal);
            int price = game.slotLimit(d);
            info.handleEvent(265, 600, 0);
            // State 0 after the purchase, 2 after the sale.
            assertEquals(0, game.slotState(d));
            assertEquals(100 - price, game.money);

            // Only an owned deal pays its period's earnings, every third tick.
            for (int i = 0; i < game.slotCount; i++) {
                game.slotHistory[i][0] = 3;
            }
            game.tick = 2;
            endTick(game);
            // Every slot has 3 in its history, yet only the owned deal adds its 3 to the money.
            assertEquals(100 - price + 3, game.money);

            // The screen opens again after the purchase, now offering the sale.
            int sellPrice = game.slotLimit(d);
            Emulator.menu(23).handleEvent(265, 600, 0);
            assertEquals(2, game.slotState(d));
            // The sale pays the price read after the purchase.
            assertEquals(100 - price + 3 + sellPrice, game.money);
        });
    }

    @Test
    void yearEndReportKeepsTheYearsTotalsWhileTheMenuRuns() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            game.income = 40;
            game.tick = 11;
            endTick(game);
            assertEquals(37, RailroadMenuScreen.currentScreen);
        });
        // A second lets the menu's timed events run, and the year's totals must survive them.
        Thread.sleep(1000);
        Emulator.onDisplay(() -> {
            assertTrue(game.payday);
            assertEquals(40, game.income);
            // The report shows the year's income of 40.
            assertEquals(RailroadMenuScreen.formatMoney(40), Railroad.menu.findItem(506).text);
        });
    }

    @Test
    void savedGameLoadsBackTheSameState() throws Exception {
        GameScreen game = Emulator.newGame();
        // An array, since the lambda cannot assign a local.
        int[] money = new int[1];
        GameScreen back = Emulator.onDisplay(() -> {
            Emulator.connect(game);
            game.resetSlot(0);
            game.tick = 7;
            // One train, so the loaded game must have a train list of length 1.
            new Train(0, 0, 0);
            money[0] = game.money;
            Railroad.campaign = false;
            assertTrue(game.saveGame("game.dat"));
            assertEquals(256, Railroad.gridW);

            GameScreen.endGame();
            // loadingSave makes the new GameScreen read the save; it is cleared at once so that
            // later games start fresh.
            Railroad.loadingSave = true;
            GameScreen loaded = new GameScreen(null, 0);
            // Stopped so that only the test changes the loaded game.
            GameCanvas.stopTimer(loaded);
            Railroad.loadingSave = false;
            return loaded;
        });
        Emulator.onDisplay(() -> {
            assertEquals(money[0], back.money);
            assertEquals(7, back.tick);
            assertEquals(game.itemCount, back.itemCount);
            assertArrayEquals(game.items, back.items);
            for (int col = 0; col < game.mapWidth; col++) {
                assertArrayEquals(game.tiles[col], back.tiles[col]);
            }
            assertArrayEquals(game.itemNames, back.itemNames);
            assertArrayEquals(game.slotStates, back.slotStates);
            assertArrayEquals(game.slotLoads, back.slotLoads);
            assertNotNull(Train.head);
            assertEquals(1, Railroad.trainListLength);
        });
    }
}
