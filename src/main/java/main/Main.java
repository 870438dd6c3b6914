/*
 * Mines frequent routes, as sequences of grid IDs, for one camera and stores them as rows in a
 * database route table. main loads db.properties and a per-object-type properties file into two
 * static Properties objects that every helper reads, so those loads must come before any helper
 * runs. receiveItems reads records from the vimeMat server and turns them into space-joined
 * transactions, one per tid. Depending on fp-method, main either runs FPGrowth once and clusters
 * the surviving patterns by token overlap, or splits transactions by average travel direction and
 * runs FPGrowth per direction. saveResult stores each group under its own route ID, and sendToIVCP
 * and createProfile talk to an ivcp server and the profile table.
 */
package main;

import db.Manager;

import fpgrowth.FPGrowth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Main {
    /**
     * Opened relative to the process's working directory, not the classpath.
     */
    private static final String DB_PROPERTIES_FILE = "db.properties";
    /**
     * The %s is filled with the fifth argument, so each object type reads its own settings; for
     * example, object type car reads system_car.properties.
     */
    private static final String SYSTEM_PROPERTIES_FILE = "system_%s.properties";

    /**
     * Both Properties objects are static and shared, and all helpers read their keys from them, so
     * they hold values only after main has loaded the files.
     */
    private static Properties dbProps = new Properties();
    private static Properties systemProps = new Properties();
    private static Logger log = Logger.getLogger(Main.class.toString());

    /**
     * Eight compass sectors numbered clockwise from up in 45-degree steps; getDirection returns
     * them and method 1 uses them as route IDs.
     */
    private static final int DIRECTION_UP = 0;
    private static final int DIRECTION_UP_RIGHT = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_DOWN_RIGHT = 3;
    private static final int DIRECTION_DOWN = 4;
    private static final int DIRECTION_DOWN_LEFT = 5;
    private static final int DIRECTION_LEFT = 6;
    private static final int DIRECTION_UP_LEFT = 7;

    /**
     * Needs exactly five arguments; any other count prints the usage line and returns before any
     * file or database access.
     */
    public static void main(String[] args) throws IOException, SQLException {
        if (args.length != 5) {
            System.out.println("parameters: <cameraID> <profileID> <vimeMat-ip> <vimeMat-port> <object-type>");
            return;
        }

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(DB_PROPERTIES_FILE)))) {
            dbProps.load(reader);
        }
        // The fifth argument picks the file, so a missing file for that object type ends the run
        // with an IOException.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(String.format(SYSTEM_PROPERTIES_FILE, args[4]))))) {
            systemProps.load(reader);
        }

        // Selects the mining mode; a value other than 0 or 1 matches no case, so the run ends
        // after logging with nothing saved.
        final int method = Integer.valueOf(systemProps.getProperty("fp-method"));

        String cameraID = args[0];
        int profileID = Integer.valueOf(args[1]);

        // Command-line values overwrite any same-named keys from the file, and receiveItems and
        // saveResult read them back from systemProps.
        systemProps.setProperty("vimeMat-server", args[2]);
        systemProps.setProperty("vimeMat-port", args[3]);
        systemProps.setProperty("object-type", args[4]);

        log.info("learning mode => (cameraID, profileID): (" + cameraID + ", " + profileID + ")");
        System.out.println("FPMiner Run " + cameraID + " " + profileID + " " + args[2] + ":" + args[3]);

        List<String> transactionList = new ArrayList<>();

        switch (method) {
            case 0:
                try {
                    int minimumLength = Integer.valueOf(systemProps.getProperty("fp-minimum-length"));

                    // Appends one space-joined transaction per tid; if every connection attempt
                    // fails, the list stays empty.
                    receiveItems(transactionList);
                    log.info("number of transactions : " + transactionList.size());
                    log.info(transactionList.toString());

                    // filtering transaction (minimum length = route)
                    transactionList = transactionList.stream()
                            .filter(transaction -> transaction.split(" ").length >= minimumLength)
                            .collect(Collectors.toList());

                    double support = Double.valueOf(systemProps.getProperty("fp-support"));
                    log.info("number of transactions : " + transactionList.size());
                    FPGrowth fp = new FPGrowth(transactionList, support);
                    log.info("Create FP-Tree");
                    log.info("number of frequent transactions: " + fp.getNumOfTransactions());
                    log.info("numberOfValidPattern: " + fp.getFrequentPatterns().keySet().size());

                    HashMap<Integer, HashMap<String, Integer>> transactionMap = new HashMap<>();

                    int key = 0;
                    // Keeps patterns with at least minimumLength tokens and orders them by
                    // character length, so after the reverse below the longest strings come first.
                    List<String> fpList = fp.getFrequentPatterns().keySet().stream()
                            .filter(pattern -> pattern.split(" ").length >= minimumLength)
                            .sorted(Comparator.comparingInt(String::length))
                            .collect(Collectors.toList());

                    Collections.reverse(fpList);
                    // Drops each later pattern whose text appears inside an earlier one; for
                    // example, 1203 1204 1205 removes 1204 1205. The test is a substring match on
                    // characters, not tokens, and j-- keeps the index on the element that shifted
                    // into place.
                    for (int i = 0; i < fpList.size(); i++) {
                        for (int j = i + 1; j < fpList.size(); j++) {
                            if (fpList.get(i).contains(fpList.get(j))) {
                                fpList.remove(j);
                                j--;
                            }
                        }
                    }
                    log.info("number of valid pattern: " + fpList.size());

                    double equalitySupport = Double.valueOf(systemProps.getProperty("fp-equality-support"));
                    double groupingSupport = Double.valueOf(systemProps.getProperty("fp-grouping-support"));

                    // Greedy clustering: each pattern joins the existing group that gives it the
                    // most votes, or else starts a new group under the next key.
                    for (String fpStr : fpList) {
                        if (transactionMap.isEmpty()) {
                            transactionMap.put(key, new HashMap<>());
                            transactionMap.get(key).put(fpStr, fp.getFrequentPatterns().get(fpStr));
                            key++;
                        } else {
                            int matchedKey = -1;
                            int maxVote = Integer.MIN_VALUE;
                            for (Map.Entry<Integer, HashMap<String, Integer>> entry : transactionMap.entrySet()) {
                                int vote = 0;
                                // A member votes when the share of this pattern's tokens also
                                // found in it reaches equalitySupport; for example, 1 2 3 4
                                // against 2 3 4 9 keeps 3 of 4 tokens, or 0.75, which votes at
                                // 0.7.
                                for (String origin : entry.getValue().keySet()) {
                                    ArrayList<String> fpArr = new ArrayList<>(Arrays.asList(fpStr.split(" ")));
                                    ArrayList<String> originArr = new ArrayList<>(Arrays.asList(origin.split(" ")));
                                    int fpLength = fpArr.size();
                                    fpArr.retainAll(originArr);
                                    if ((double) fpArr.size() / fpLength >= equalitySupport) {
                                        vote++;
                                    }
                                }
                                // A group qualifies when its votes divided by its size reach
                                // groupingSupport; for example, 1 vote from 2 members is 0.5. On a
                                // tie, the strict comparison keeps the first qualifying group in
                                // HashMap order.
                                if ((double) vote / entry.getValue().size() >= groupingSupport) {
                                    if (maxVote < vote) {
                                        matchedKey = entry.getKey();
                                        maxVote = vote;
                                    }
                                }
                            }

                            if (matchedKey != -1) {
                                transactionMap.get(matchedKey).put(fpStr, fp.getFrequentPatterns().get(fpStr));
                            } else {
                                transactionMap.put(key, new HashMap<>());
                                transactionMap.get(key).put(fpStr, fp.getFrequentPatterns().get(fpStr));
                                key++;
                            }
                        }
                    }

                    System.out.println("Results : " + transactionMap.size());
                    for (Map.Entry<Integer, HashMap<String, Integer>> entry : transactionMap.entrySet()) {
                        // Each group's key becomes its route ID, so route IDs run from 0 in order
                        // of group creation.
                        saveResult(entry.getValue(), profileID, entry.getKey(), cameraID);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case 1:
                try {
                    int minimumLength = Integer.valueOf(systemProps.getProperty("fp-minimum-length"));

                    // Unlike method 0, the list is not filtered first; short transactions are
                    // skipped inside the loop below.
                    receiveItems(transactionList);

                    double support = Double.valueOf(systemProps.getProperty("fp-support"));
                    int numOfTransaction = 0;
                    HashMap<Integer, ArrayList<String>> transactionMap = new HashMap<>(); // splited transaction by direction
                    // 0 = up / 1 = up-right / 2 = right / 3 = down-right / 4 = down / 5 = down-left / 6 = left / 7 = left-up
                    for (String transaction : transactionList) {
                        String[] items = transaction.split(" ");

                        // Skipped transactions are not counted in numOfTransaction, so the
                        // per-direction threshold below is relative to qualifying transactions
                        // only.
                        if (items.length < minimumLength) {
                            continue;
                        }

                        numOfTransaction++;

                        double angle = 0;

                        for (int i = 0; i < items.length - 1; i++) {
                            String startGrid = items[i];
                            String endGrid = items[i + 1];

                            // Grid IDs hold X in the hundreds and above and Y in the last two
                            // digits; for example, 1203 is X 12, Y 3.
                            int startX = Integer.valueOf(startGrid) / 100;
                            int startY = Integer.valueOf(startGrid) % 100;
                            int endX = Integer.valueOf(endGrid) / 100;
                            int endY = Integer.valueOf(endGrid) % 100;

                            // atan2 of (dx, -dy) gives the heading clockwise from up, where up
                            // means Y decreasing. From 1203 to 1303 gives 90, right, and from 1205
                            // to 1204 gives 0, up.
                            angle += Math.toDegrees(Math.atan2(endX - startX, startY - endY));
                        }

                        // The mean step heading picks the sector. A one-item transaction, possible
                        // only when minimumLength is 1 or less, divides 0 by 0 and gives NaN,
                        // which getDirection maps to -1.
                        int direction = getDirection(angle / (items.length - 1));
                        if (!transactionMap.containsKey(direction)) {
                            transactionMap.put(direction, new ArrayList<>());
                        }
                        transactionMap.get(direction).add(transaction);
                    }

                    for (Map.Entry<Integer, ArrayList<String>> entry : transactionMap.entrySet()) {
                        // A direction holding fewer than support times the counted transactions is
                        // not mined; for example, with 200 counted and support 0.1, a direction
                        // needs 20.
                        if (entry.getValue().size() < numOfTransaction * support) {
                            continue;
                        }
                        log.info("number of transactions : " + entry.getValue().size());
                        FPGrowth fp = new FPGrowth(entry.getValue(), support);
                        log.info("Create FP-Tree");
                        log.info("number of frequent transactions: " + fp.getNumOfTransactions());

                        List<List<String>> tmp =
                                fp.getFrequentPatterns().keySet().stream()
                                        .map(pattern -> Arrays.asList(pattern.split(" ")))
                                        .collect(Collectors.toList());
                        log.info("number of valid pattern: " + tmp.size());
                        // Sorted by token count and then reversed, so the longest patterns come
                        // first and every short pattern sits at the tail.
                        Collections.sort(tmp, Comparator.comparingInt(items -> items.size()));
                        Collections.reverse(tmp);
                        for (int i = 0; i < tmp.size(); i++) {
                            // A pattern under minimumLength is removed both from tmp and from the
                            // map that getFrequentPatterns returns; i-- keeps the loop on the
                            // element that shifted into place.
                            if (tmp.get(i).size() < minimumLength) {
                                fp.getFrequentPatterns().remove(tmp.get(i).stream().collect(Collectors.joining(" ")));
                                tmp.remove(i);
                                i--;
                                continue;
                            }
                            for (int j = i + 1; j < tmp.size(); j++) {
                                // Removes later patterns whose tokens all occur in the earlier
                                // one, in any order; for example, 1203 1204 1205 removes 1205
                                // 1203.
                                if (tmp.get(i).containsAll(tmp.get(j))) {
                                    fp.getFrequentPatterns().remove(tmp.get(j).stream().collect(Collectors.joining(" ")));
                                    tmp.remove(j);
                                    j--;
                                }
                            }
                        }

                        log.info("number of result pattern: " + tmp.size());

                        // The direction index, 0 to 7, is passed as the route ID.
                        saveResult(fp.getFrequentPatterns(), profileID, entry.getKey(), cameraID);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Each sector is 45 degrees wide and centred on its direction; for example, exactly 22.5 is up
     * and 67.5 is right. The ranges cover every real number, so -1 is returned only for NaN.
     */
    private static int getDirection(double angle) {
        if (angle >= -22.5 && angle <= 22.5) {
            return DIRECTION_UP;
        } else if (angle > 22.5 && angle < 67.5) {
            return DIRECTION_UP_RIGHT;
        } else if (angle >= 67.5 && angle <= 112.5) {
            return DIRECTION_RIGHT;
        } else if (angle > 112.5 && angle < 157.5) {
            return DIRECTION_DOWN_RIGHT;
        } else if (angle >= 157.5 || angle <= -157.5) {
            return DIRECTION_DOWN;
        } else if (angle > -157.5 && angle < -112.5) {
            return DIRECTION_DOWN_LEFT;
        } else if (angle >= -112.5 && angle <= -67.5) {
            return DIRECTION_LEFT;
        } else if (angle > -67.5 && angle < -22.5) {
            return DIRECTION_UP_LEFT;
        }

        return -1;
    }

    /**
     * Queues one row per grid ID of each pattern, and all rows of a pattern share its pattern ID,
     * support and token count; nothing reaches the database until executeBatch after the loop.
     */
    private static void saveResult(Map<String, Integer> frequentPatterns, int profileID, int routeID, String cameraID) throws SQLException {
        String routeTableName = dbProps.getProperty("route-table");
        int maxNumOfPatterns = Integer.valueOf(systemProps.getProperty("max-num-of-patterns"));
        final String insertQuery
                = "INSERT INTO " + routeTableName
                + "(camera_id, pattern_id, route_id, profile_description_id, user_id, object_type, support, length) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        Connection con = Manager.getConnection();
        PreparedStatement pstmt = con.prepareStatement(insertQuery);

        int patternID = 0;
        // Pattern IDs count from 0 in the map's iteration order, so that order decides which
        // patterns fall under the cap.
        for (Map.Entry<String, Integer> fp : frequentPatterns.entrySet()) {
            int length = fp.getKey().split(" ").length;
            int support = fp.getValue();
            for (String gridID : fp.getKey().split(" ")) {
                pstmt.setString(1, gridID);
                pstmt.setString(2, String.valueOf(patternID));
                pstmt.setString(3, String.valueOf(routeID));
                pstmt.setString(4, String.valueOf(profileID));
                pstmt.setString(5, cameraID);
                pstmt.setString(6, systemProps.getProperty("object-type"));
                pstmt.setString(7, String.valueOf(support));
                pstmt.setString(8, String.valueOf(length));
                pstmt.addBatch();
                pstmt.clearParameters();
            }
            patternID++;

            // The check runs after the increment, so at most max-num-of-patterns patterns are
            // written.
            if (patternID >= maxNumOfPatterns) {
                break;
            }
        }
        pstmt.executeBatch();
        pstmt.close();
        con.close();
    }

    /**
     * Fills inputList from the vimeMat server, trying to connect up to
     * vimeMat-connection-num-of-try times with vimeMat-connection-sleep-time milliseconds between
     * attempts.
     */
    private static void receiveItems(List<String> inputList) throws InterruptedException {
        // Declared outside the retry loop, so rows gathered before an IOException stay and merge
        // with those read on the next attempt.
        Map<String, List<String>> transactionMap = new HashMap<>();

        String ip = systemProps.getProperty("vimeMat-server");
        int port = Integer.valueOf(systemProps.getProperty("vimeMat-port"));

        String fieldDelimiter = systemProps.getProperty("vimeMat-field-delimiter");
        String recordDelimiter = systemProps.getProperty("vimeMat-record-delimiter");
        int numOfWindows = Integer.valueOf(systemProps.getProperty("vimeMat-number-of-windows"));
        int itemIndex = Integer.valueOf(systemProps.getProperty("vimeMat-index-of-item"));
        int tidIndex = Integer.valueOf(systemProps.getProperty("vimeMat-index-of-tid"));

        int sleep = Integer.valueOf(systemProps.getProperty("vimeMat-connection-sleep-time"));
        int numOfTry = Integer.valueOf(systemProps.getProperty("vimeMat-connection-num-of-try"));

        final int IDX_GRID_TRANSACTION_TIMESTAMP = 0;
        final int IDX_GRID_TRANSACTION_CCTV_ID = 1;
        final int IDX_GRID_TRANSACTION_GRID_ID = 2;
        final int IDX_GRID_TRANSACTION_GRID_STATISTICS_COUNT_AVG = 3;
        final int IDX_GRID_TRANSACTION_GRID_STATISTICS_COUNT_STD = 4;
        final int IDX_GRID_TRANSACTION_GRID_STATISTICS_ANGLE_AVG = 5;
        final int IDX_GRID_TRANSACTION_GRID_STATISTICS_ANGLE_STD = 6;

        int count = 0;
        while (true) {
            try (Socket socket = new Socket(ip, port)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Each line read is one window that holds many records; at most numOfWindows lines
                // are read.
                for (int i = 0; i < numOfWindows; i++) {
                    String pathTransactionData = br.readLine();
                    // A server that closes the stream early leaves only the windows read so far.
                    if (pathTransactionData == null) {
                        break;
                    }

                    // String.split treats both delimiters as regular expressions.
                    String[] pathTransactionArr = pathTransactionData.split(recordDelimiter);
                    System.out.println(pathTransactionArr.length);
                    // Records are ordered by comparing the timestamp field as text, so each tid's
                    // items are appended in that textual order.
                    Arrays.sort(pathTransactionArr, Comparator.comparing(row -> row.split(fieldDelimiter)[IDX_GRID_TRANSACTION_TIMESTAMP]));

                    for (String pathTransactionRow : pathTransactionArr) {
                        String tid = pathTransactionRow.split(fieldDelimiter)[tidIndex];
                        String item = pathTransactionRow.split(fieldDelimiter)[itemIndex];

                        if (!transactionMap.containsKey(tid)) {
                            transactionMap.put(tid, new ArrayList<>());
                        }
                        // A repeated item for the same tid is dropped, which keeps only its first
                        // position.
                        if (!transactionMap.get(tid).contains(item)) {
                            transactionMap.get(tid).add(item);
                        }
                    }
                }

                br.close();
                socket.close();

                // HashMap iteration decides the order of transactions in inputList.
                for (Map.Entry<String, List<String>> entry : transactionMap.entrySet()) {
                    String gridList = entry.getValue().stream().collect(Collectors.joining(" "));
                    inputList.add(gridList);
                }

                break;

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a failed attempt reaches here. A numOfTry of zero or less never equals count,
            // so attempts go on until one succeeds.
            count++;

            if (count == numOfTry) {
                break;
            }

            Thread.sleep(sleep);
        }
    }

    /**
     * Sends one line, the camera ID, the delimiter and then the profile ID, to the ivcp server;
     * connection or write errors are printed and not rethrown.
     */
    private static void sendToIVCP(String cameraId, int profileId) {
        String ip = systemProps.getProperty("ivcp-server");
        int port = Integer.valueOf(systemProps.getProperty("ivcp-port"));

        String delimiter = systemProps.getProperty("ivcp-delimiter");

        try (Socket socket = new Socket(ip, port)) {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            bw.write(cameraId + delimiter + profileId);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a profile row for the camera at the current weekday and hour, with a scene number
     * one above the highest stored for that camera, day and hour. Returns the generated key, or -1
     * if the driver returns none.
     */
    private static int createProfile(String cameraId) throws SQLException {
        String profileTableName = dbProps.getProperty("profile-table");
        Connection con = Manager.getConnection();

        final String findSceneId =
                "SELECT MAX(scene) FROM " + profileTableName
                        + " WHERE camera_id = ? AND day_zone LIKE ? AND time_zone LIKE ?";
        final String createProfile =
                "INSERT INTO " + profileTableName + " VALUES (null, ?, ?, ?, ?, ?)";

        Calendar now = Calendar.getInstance();

        String year = Integer.toString(now.get(Calendar.YEAR));
        // Calendar months start at 0, hence the +1 before LocalDate reads the value.
        String month = Integer.toString(now.get(Calendar.MONTH) + 1);
        String date = Integer.toString(now.get(Calendar.DAY_OF_MONTH));

        String dayzone = getDay(date, month, year);
        // The hour of day, 0 to 23, as text.
        String timezone = Integer.toString(now.get(Calendar.HOUR_OF_DAY));

        PreparedStatement pstmt = con.prepareStatement(findSceneId);
        pstmt.setString(1, cameraId);
        pstmt.setString(2, dayzone);
        pstmt.setString(3, timezone);
        ResultSet rs = pstmt.executeQuery();
        pstmt.clearParameters();

        pstmt = con.prepareStatement(createProfile, Statement.RETURN_GENERATED_KEYS);

        // MAX without GROUP BY yields one row even when nothing matches. Its value is then SQL
        // NULL, which getString returns as null, so the first scene for a slot is 0.
        if (rs.next()) {
            pstmt.setString(1, cameraId);
            pstmt.setString(2, dayzone);
            pstmt.setString(3, timezone);
            pstmt.setString(5, "0"); //인식X

            String sceneId = rs.getString(1);
            if (null == sceneId) {
                pstmt.setString(4, "0");
            } else {
                pstmt.setString(4, String.valueOf(Integer.parseInt(sceneId) + 1));
            }
        }

        pstmt.executeUpdate();
        ResultSet primaryKeyResult = pstmt.getGeneratedKeys();
        if (primaryKeyResult.next()) {
            return primaryKeyResult.getInt(1);
        }

        return -1;
    }

    /**
     * Returns the weekday's enum name, such as MONDAY; an impossible date throws
     * DateTimeException.
     */
    private static String getDay(String day, String month, String year) {
        return LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day)).getDayOfWeek().toString();
    }
}
