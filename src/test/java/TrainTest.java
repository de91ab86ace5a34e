/*
 * Drives trains through the menus and the map's update calls, then checks money, stock, cargo
 * slots and the sprite count. Buying goes through the purchase menus, and the bought train is read
 * from Railroad.engine; other trains are built directly with new Train. Train.updateAll moves
 * trains and loads or unloads them, Train.tickAll charges running costs and Train.drawAll counts
 * sprites in Railroad.spriteCount. Each test begins with a new game and ends at the main menu, so
 * the static train list and settings do not carry over between tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Trains as the menus buy, route, load and sell them, and as they run on the map. Runs in the
 * emulator, on the display thread, with the map's clock stopped.
 */
class TrainTest {

    /** Buys the first engine on offer at the home station, through TrainPurchase. */
    private static Train buy() {
        // The purchase menu reads the menu origin and selected station, so both are set before it
        // opens; the same event goes first to menu 36 and then to the menu it opens.
        Railroad.menuOrigin = 26;
        Railroad.selectedStation = 0;
        Emulator.menu(36).handleEvent(513, 8, 0);
        Railroad.menu.handleEvent(513, 8, 0);
        return Railroad.engine;
    }

    @AfterEach
    void backToMainMenu() throws Exception {
        Emulator.backToMainMenu();
    }

    @Test
    void boughtTrainCarriesCargoToItsNextStopForIncome() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            Emulator.connect(game);
            // other, one below game.trainCount, is the stop the bought train is sent to.
            int other = game.trainCount - 1;
            int money = game.money;
            Train train = buy();
            // Column 1 of trainTypes is the price taken from money.
            assertEquals(money - GameScreen.trainTypes[train.type][1], game.money);

            train.addStop(other);
            train.computeStopDistances();
            train.addCargo(0, 0);
            int stock = game.stockAt(0, 0);
            money = game.money;
            // The loop ends once lastStop reaches other, with a cap of 5000 updates so a train
            // that never arrives fails the assertion instead of looping forever.
            for (int i = 0; i < 5000 && train.lastStop != other; i++) {
                Train.updateAll();
            }
            assertEquals(other, train.lastStop);
            assertEquals(stock - 1, game.stockAt(0, 0));
            // Delivering the one cargo adds distanceOf(other, 0) both to money and to income.
            assertEquals(money + game.distanceOf(other, 0), game.money);
            assertEquals(game.distanceOf(other, 0), game.income);
        });
    }

    @Test
    void manifestLoadsAtMostFourCargoesAtAStopAndUnloadsFromTheCar() throws Exception {
        Emulator.newGame();
        Emulator.onDisplay(() -> {
            Train train = new Train(0, 7, 0);
            Railroad.engine = train;
            Railroad.selectedStop = 0;
            RailroadMenuScreen manifest = Emulator.menu(34);
            // Five selects against four cargo slots leave four cargoes, so the fifth load has no
            // effect.
            for (int i = 0; i < 5; i++) {
                manifest.handleEvent(513, 8, 0);
            }
            assertEquals(4, train.countCargo(0));

            // right to the car column, then select unloads its first cargo
            manifest.handleEvent(513, 5, 0);
            manifest.handleEvent(513, 8, 0);
            assertEquals(3, train.countCargo(0));
            assertEquals(-1, train.getStopCargo(0, 3));
        });
    }

    @Test
    void goodsKeptOnBoardAreNotLoadedAgainAfterAnUnfilledSlot() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            // The stop lists goods 3, which the station lacks, then goods 2, already in a car.
            Train train = new Train(0, 7, 0);
            game.itemStock[0][3] = 0;
            game.itemStock[0][2] = 5;
            train.addCargo(0, 3);
            train.addCargo(0, 2);
            train.cargo[0] = 2;
            // One update: car 0 already holds goods 2, and goods 3 is out of stock, so slot 1
            // stays -1 and goods 2 is not loaded again, leaving the stock at 5.
            Train.updateAll();
            assertArrayEquals(new byte[] { 2, -1, -1, -1 }, train.cargo);
            assertEquals(5, game.itemStock[0][2]);
        });
    }

    @Test
    void sidewaysTrainsWithSmokeAndFourCarsAllFitTheDrawingSort() throws Exception {
        Emulator.newGame();
        Emulator.onDisplay(() -> {
            // Each of the 32 trains lies on a straight path with x from 10 down to 4 at y 5 and
            // four full cars; drawAll must add six sprites for each, 6 * 32 = 192.
            for (int n = 0; n < 32; n++) {
                Train train = new Train(0, 7, 0);
                for (int i = 0; i < 7; i++) {
                    train.pathX[i] = (byte) (10 - i);
                    train.pathY[i] = 5;
                }
                for (int slot = 0; slot < 4; slot++) {
                    train.cargo[slot] = 2;
                }
            }
            Train.drawAll(Image.createImage(240, 320).getGraphics());
            assertEquals(6 * 32, Railroad.spriteCount);
        });
    }

    @Test
    void runningCostsAndTheSoldTrainsValueAreTheYearsExpenses() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            Emulator.connect(game);
            Train train = buy();
            int price = GameScreen.trainTypes[train.type][1];
            int money = game.money;
            game.expenses = 0;
            // tickAll charges column 5 of trainTypes once, to money and to expenses alike.
            Train.tickAll();
            int cost = GameScreen.trainTypes[train.type][5];
            assertEquals(money - cost, game.money);
            assertEquals(cost, game.expenses);

            // TrainMenu's sell button, then the dialog's confirmation
            Emulator.menu(31).handleEvent(265, 503, 0);
            Railroad.menu.handleEvent(513, 8, 0);
            assertNull(Train.head);
            assertEquals(0, Railroad.trainListLength);
            // Selling leaves money unchanged here, while expenses grow by 119 / 120 of the price
            // in integer division: a price of 100 adds 11900 / 120 = 99.
            assertEquals(money - cost, game.money);
            assertEquals(cost + 119 * price / 120, game.expenses);
        });
    }

    @Test
    void trainThatCannotReachItsNextStopShowsAnInvalidRouteAfterAYear() throws Exception {
        GameScreen game = Emulator.newGame();
        Emulator.onDisplay(() -> {
            Emulator.connect(game);
            int other = game.trainCount - 1;
            int far = 0;
            // far is the first index for which canReach is false; stuck is built from it and given
            // stop 0.
            while (game.canReach(far)) {
                far++;
            }
            Train stuck = new Train(0, 7, far);
            stuck.addStop(0);
            stuck.computeStopDistances();
            Train running = new Train(0, 7, 0);
            running.addStop(other);
            running.computeStopDistances();
            // Twelve months, each 40 updates followed by one tickAll.
            for (int month = 0; month < 12; month++) {
                for (int i = 0; i < 40; i++) {
                    Train.updateAll();
                }
                Train.tickAll();
            }
            // Only the train able to reach its stop reports hasStoppedRecently after the year.
            assertFalse(stuck.hasStoppedRecently());
            assertTrue(running.hasStoppedRecently());
        });
    }
}
