/*
 * Keeps quiz questions in a local SQLite database and serves them by paper, by category, as
 * favorites, as wrongly answered ones, from the top-100 asset list, or as a random 20-question
 * exam. The inner helper creates the schema and runs the pdd.sql asset. Every query passes its
 * cursor to readQuestions, which attaches favorite flags and shuffled answer options. Answers and
 * favorites link to questions by paper and num rather than _id, and statistics use only the newest
 * answer per question. getExamQuestions fills sectionIds for the exam draw, and addRandomQuestions
 * draws five extra questions for one section from a separate pool.
 */
package pdd.app.y2016.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import pdd.app.y2016.elements.Question;

public class QuestionDatabase {
    /**
     * Created on first use by getInstance with the application context, so the instance does not
     * hold on to an activity.
     */
    private static QuestionDatabase instance;
    private Context context;
    private SQLiteDatabase db;

    /**
     * Four id pools filled by getExamQuestions. buildRandomCursor removes every id it draws, so
     * the pools shrink with each draw until the next rebuild.
     */
    private ArrayList<ArrayList<Integer>> sectionIds = new ArrayList<>();
    /**
     * Id pool for addRandomQuestions. Keys equal values, so it works as a set that supports
     * removal by id.
     */
    private HashMap<Integer, Integer> unusedIds = new HashMap<>();


    public QuestionDatabase(Context ctx) {
        context = ctx;
        DatabaseHelper helper = new DatabaseHelper();
        db = helper.getWritableDatabase();
    }

    public static QuestionDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new QuestionDatabase(ctx.getApplicationContext());
        }
        return instance;
    }


    /**
     * Pool the current draw takes ids from: either one of the sectionIds lists or, in single mode,
     * a copy of the unusedIds values.
     */
    private ArrayList<Integer> currentBucket = new ArrayList<>();

    /**
     * Запрос для получения выборки в экзамене
     */
    private Cursor buildRandomCursor(boolean single) {

        // Draws five distinct random ids from each of the four pools (20 in total), or only five
        // from unusedIds when single is true. Each pool must hold at least five ids, or nextInt
        // throws on an empty pool.
        ArrayList<Object> ids = new ArrayList<>();
        for (int b = 0; b < 4; b++) {
            if (!single) {
                currentBucket = sectionIds.get(b);
            } else {
                currentBucket.clear();
                for (Integer i : unusedIds.values()) {
                    currentBucket.add(i);
                }
                // Setting b to 4 ends the outer loop after this one pass, so single mode yields
                // exactly five ids.
                b = 4;
            }

            for (int n = 0; n < 5; n++) {
                Random rnd = new Random();
                int i = rnd.nextInt(currentBucket.size());
                ids.add(currentBucket.get(i));
                // Removing the drawn id keeps the picks from one pool distinct.
                currentBucket.remove(i);
            }
        }

        // For example, ids 3, 47 and 212 become IN (3,47,212). Rows come back sorted by the
        // section column, not in draw order.
        String id = TextUtils.join(",", ids);
        return db.rawQuery("SELECT * FROM `questions` WHERE `_id` IN (" + id + ") ORDER BY `section`", null);

    }


    /**
     * Чтение данных из ответа Курсора
     */
    private ArrayList<Question> readQuestions(Cursor c) {

        ArrayList<Question> list = new ArrayList<>();
        // An empty cursor yields an empty list. The cursor is closed in both cases.
        if (c.getCount() > 0) {
            int cId = c.getColumnIndex("_id");
            int cText = c.getColumnIndex("text");
            int cHint = c.getColumnIndex("hint");
            int cCategory = c.getColumnIndex("category");
            int cSection = c.getColumnIndex("section");
            int cRight = c.getColumnIndex("right");
            int cAnswers = c.getColumnIndex("answers");
            int cPaper = c.getColumnIndex("paper");
            int cNum = c.getColumnIndex("num");

            c.moveToFirst();

            // Get all favorites
            Map<String, Boolean> favorites = loadFavorites();

            // Favorites are loaded once per call and matched by a "paper_num" key such as "3_17",
            // not by _id.
            do {
                // The list fills in cursor order from position 0, so the cursor position equals
                // the index of the Question just added.
                int i = c.getPosition();
                int paper = c.getInt(cPaper);
                int num = c.getInt(cNum);
                // paper and num are narrowed to byte, which holds values up to 127.
                list.add(new Question(
                        c.getInt(cId),
                        c.getString(cText),
                        c.getString(cHint),
                        c.getInt(cCategory),
                        c.getInt(cSection),
                        c.getInt(cRight),
                        (byte) paper,
                        (byte) num,
                        // If question in list of favorites
                        favorites.containsKey(paper + "_" + num)
                ));
                // Options are parsed from the answers column and shuffled on each load, so their
                // order differs between calls.
                list.get(i).setOptions(AnswerParser.parse(c.getString(cAnswers)));
                list.get(i).shuffleOptions();
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }


    /**
     * Get list of favorites to combine with other cursor results
     *
     * @return Map<Paper_Num, Boolean>
     */
    private Map<String, Boolean> loadFavorites() {
        Map<String, Boolean> favorites = new HashMap<>();

        // Reads every favorite row. Because setFavorite deletes before it inserts, there is at
        // most one row per paper and num.
        Cursor cf = db.query("favorite", null, null, null, null, null, null);
        if (cf.getCount() > 0) {
            int f_paper = cf.getColumnIndex("paper");
            int f_num = cf.getColumnIndex("num");
            cf.moveToFirst();
            do {
                favorites.put(cf.getInt(f_paper) + "_" + cf.getInt(f_num), true);
            } while (cf.moveToNext());
        }
        cf.close();

        return favorites;
    }

    /**
     * Загрузка билета
     */
    public ArrayList<Question> getQuestionsByPaper(byte paper) {

        // The paper number is bound as text. The integer affinity of the paper column makes SQLite
        // compare it as a number.
        Cursor c = db.query("questions", null, "paper = ?", new String[]{String.valueOf(paper)}, null, null, null);
        return readQuestions(c);

    }


    /**
     * Загрузка вопросов по тематике
     */
    public ArrayList<Question> getQuestionsByCategory(String category, String page) {

        // page is 1-based: page "3" gives the limit clause "40,20", which is rows 41 to 60 of the
        // category. A non-numeric page throws NumberFormatException.
        String offset = String.valueOf((Integer.parseInt(page) - 1) * 20);
        String limit = String.valueOf(20);
        String pageRange = offset + "," + limit;
        Cursor c = db.query("questions", null, "category = ?", new String[]{category}, null, null, "category", pageRange);
        return readQuestions(c);
    }

    /**
     * Очистка списка ответов
     */
    public void clearAnswers() {
        // Removes all answer history, which empties both statistics methods and the wrong-answers
        // list.
        db.delete("answers", null, null);
    }

    /**
     * Сохранение ответа на вопрос
     */
    public void saveAnswer(int right, int paper, int num) {

        // The date is stored in seconds. Every answer is appended, and the readers use only the
        // row with the newest date for each paper and num.
        long date = System.currentTimeMillis() / 1000;
        ContentValues data = new ContentValues();
        data.put("right", right);
        data.put("paper", paper);
        data.put("num", num);
        data.put("date", date);

        db.insert("answers", null, data);

    }


    /**
     * Установка/Сброс избранного вопроса
     */
    public void setFavorite(int paper, int num, boolean isFavorite) {

        // Удаление вопроса из любимых
        db.delete("favorite", "paper = ? AND num = ?", new String[]{String.valueOf(paper), String.valueOf(num)});

        // Deleting first and inserting only when isFavorite leaves at most one row per question,
        // so repeated calls have no extra effect.
        if (isFavorite) {
            // ... и повторное добавление, если нужно
            ContentValues data = new ContentValues();
            data.put("paper", paper);
            data.put("num", num);
            data.put("favorite", 1);
            db.insert("favorite", null, data);
        }

    }


    /**
     * Добавление 5 рандомных вопросов
     */
    public void addRandomQuestions(ArrayList<Question> questions, int bucket) {
        // Builds the 200-id pool for one bucket. For bucket 1, n from 1 to 5 and i from 0 to 39
        // give ids 6-10, 26-30, …, 786-790.
        unusedIds.clear();
        for (int i = 0; i < 40; i++) {
            for (int n = 1; n < 6; n++) {
                int id = (bucket * 5 + n) + (i * 20);
                unusedIds.put(id, id);
            }
        }

        // Drops the ids already at list positions bucket*5 to bucket*5+4 so new picks do not
        // repeat them. The list must hold at least (bucket+1)*5 questions.
        for (int i = bucket * 5; i < (bucket + 1) * 5; i++) {
            Integer id = questions.get(i).getId();
            unusedIds.remove(id);
        }

        // Five further ids from the pool are loaded and appended to the caller's list in place.
        Cursor cursor = buildRandomCursor(true);
        questions.addAll(readQuestions(cursor));

    }


    /**
     * Загрузка топ 100 вопросов
     */
    public ArrayList<Question> loadTop100(Context context) {
        Cursor cursor = null;
        String json;
        JSONArray jsonArray;
        try {
            // The whole asset is read in a single read into a buffer sized by available().
            InputStream in = context.getAssets().open("top100.json");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            json = new String(buffer, "UTF-8");
            try {
                // A parsed array such as [3,17,42] is reserialized and stripped of brackets to
                // 3,17,42 for the IN list. Rows come back in database order, not file order.
                jsonArray = new JSONArray(json);
                // String clear
                json = jsonArray.toString().replace("[", "").replace("]", "");
                // get questions
                cursor = db.rawQuery("SELECT * FROM `questions` WHERE `_id` IN (" + json + ") ", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return readQuestions(cursor);
    }


    /**
     * Получить статистику ответов для билетов
     *
     * @return массив статистики
     */
    public int[][] getPaperStats() {

        // paper, <right, wrong>
        int[][] stats = new int[40][2];

        // Grouping by paper and num with MAX(date) makes SQLite take paper and right from each
        // question's newest answer, so each question counts once. stats[p-1][0] counts right
        // answers and stats[p-1][1] wrong ones, so paper must be between 1 and 40.
        String sql = "SELECT `paper`, `right`, MAX(`date`) FROM `answers` GROUP BY `paper`,`num`";
        Cursor c = db.rawQuery(sql, new String[]{});
        int c_paper = c.getColumnIndex("paper");
        int c_right = c.getColumnIndex("right");

        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                int right = c.getInt(c_right);
                int paper = c.getInt(c_paper) - 1;
                // Статистика
                if (right == 0) {
                    stats[paper][1]++;
                } else {
                    stats[paper][0]++;
                }
            } while (c.moveToNext());
        }
        c.close();

        return stats;
    }


    /**
     * Получить выборку из 20 вопросов для Экзамена
     *
     * @return Массив вопросов
     */
    public ArrayList<Question> getExamQuestions() {

        // Rebuilds the four pools on every call. Ids 1 to 800 are split into runs of five that
        // cycle through the pools: pool 0 gets 1-5, 21-25, … and pool 3 gets 16-20, 36-40, …, 200
        // ids each.
        sectionIds.clear();
        for (int i = 0; i < 4; i++) {
            sectionIds.add(new ArrayList<Integer>());
        }

        int s = -1;
        for (int i = 0; i < 800; i++) {
            // i % 20 % 5 equals i % 5, so a new pool starts every five ids.
            if (i % 20 % 5 == 0) {
                if (++s > 3) {
                    s = 0;
                }
                currentBucket = sectionIds.get(s);
            }
            currentBucket.add(i + 1);
        }
        // Returns 20 questions, five drawn from each pool.
        Cursor cursor = buildRandomCursor(false);
        return readQuestions(cursor);

    }

    /**
     * Загрузка списка избранного
     */
    public ArrayList<Question> getFavoriteQuestions() {
        // One row per favorite, joined to its question by paper and num.
        Cursor cursor = db.rawQuery("SELECT `q`.* FROM `favorite` `f`\n" +
                "LEFT JOIN `questions` `q`\n" +
                "ON `q`.`paper` = `f`. `paper` AND `q`.`num` = `f`. `num`", null);
        return readQuestions(cursor);
    }

    /**
     * Загрузка списка неправильных ответов (Работа над ошибками)
     */
    public ArrayList<Question> getWrongQuestions() {
        // The inner query keeps each question's newest answer. Only questions whose latest attempt
        // was wrong are returned, at most 20 in random order, so a later right answer takes a
        // question off this list.
        Cursor cursor = db.rawQuery("SELECT `q`.* FROM ( SELECT *, MAX(`date`) FROM `answers` GROUP BY `paper`,`num` ) `f` " +
                "LEFT JOIN `questions` `q` ON `q`.`paper` = `f`.`paper` AND `q`.`num` = `f`.`num` " +
                "WHERE `f`.`right` = 0 ORDER BY RANDOM() LIMIT 20", null);
        return readQuestions(cursor);
    }

    /**
     * Получить статистику ответов на вопросы по темам
     */
    public int[][][] getCategoryStats() {

        // category, page of 20 questions, <right, wrong>
        int[][][] stats = new int[28][10][2];

        // Lists every question with the right value of its newest answer, or -1 if it was never
        // answered, sorted by category. The loop below then splits each category into groups of 20
        // rows.
        String sql = "SELECT IFNULL(`a`.`right`, -1),`q`.`category` FROM `questions` `q` " +
                "LEFT JOIN (SELECT *, MAX(`date`) FROM `answers` GROUP BY `paper`,`num`) `a` " +
                "ON `q`.`paper` = `a`.`paper` AND `q`.`num` = `a`.`num` " +
                "ORDER BY `q`.`category`";
        Cursor ca = db.rawQuery(sql, new String[]{});
        ca.moveToFirst();

        if (ca.getCount() > 0) {
            // x is the 1-based position within the current group and y the group index. lcat
            // starts at 1, but on the first row x and y are already 0, so counting starts fresh
            // whether or not a reset happens.
            int lcat = 1, x = 0, y = 0;
            do {
                int status = ca.getInt(0);
                int cat = ca.getInt(1) - 1;

                if (lcat != cat) {
                    x = 0;
                    y = 0;
                }

                // For example, the 45th row of a category pushes x past 20 twice, so it lands in
                // group y = 2 with x = 5. Categories must be between 1 and 28, with at most 200
                // rows each.
                if (++x > 20) {
                    y++;
                    x = 1;
                }

                // Unanswered questions (-1) take a slot in their group but add to neither count.
                if (status != -1) {
                    if (status == 0) {
                        stats[cat][y][1]++; //wrong
                    } else {
                        stats[cat][y][0]++; // right
                    }
                }

                lcat = cat;
            } while (ca.moveToNext());

        }
        ca.close();

        return stats;
    }



    /**
     * Database Helper
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens the file pdd.db at schema version 25. Changing this number makes the framework
         * call onUpgrade or onDowngrade on the next open.
         */
        public DatabaseHelper() {
            super(context, "pdd.db", null, 25);
        }


        private void executeRawQueries(SQLiteDatabase db) {
            // Load and execute queries to create Database schema
            try {
                // Each line of pdd.sql is executed as one complete statement. On IOException the
                // stack trace is printed and the open continues with the lines already run.
                BufferedReader r = new BufferedReader(new InputStreamReader(context.getAssets().open("pdd.sql")));
                String line;
                while ((line = r.readLine()) != null) {
                    db.execSQL(line);
                }
                r.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The questions table is created before pdd.sql runs, so its statements can target it.
            // The answers and favorite tables start empty.
            Log.d("TEST123", "onCreate");

            // Create table for storing Questions
            db.execSQL("CREATE TABLE questions (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "paper INTEGER, num INTEGER, text TEXT, hint TEXT, category INTEGER, section INTEGER, right TEXT, answers TEXT); ");

            // Load queries from `pdd.sql` and execute them
            executeRawQueries(db);

            // Create table for storing Answers
            db.execSQL("CREATE TABLE answers (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, paper INTEGER, num INTEGER, right INTEGER, date INTEGER); ");

            // Create table for Favorites
            db.execSQL("CREATE TABLE favorite (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, paper INTEGER, num INTEGER, favorite INTEGER); ");

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int version, int newVersion) {
            // SQLiteOpenHelper throws on downgrade by default. Routing the call to onUpgrade
            // rebuilds the questions table instead.
            onUpgrade(db, version, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old, int now) {

            Log.d("TEST123", "onUpgrade");

            // Recreate Questions table
            db.execSQL("DROP TABLE questions");
            // The questions table is dropped and reloaded on every version change, while answers
            // and favorite are kept, since they refer to questions by paper and num.
            db.execSQL("CREATE TABLE questions (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "paper INTEGER, num INTEGER, text TEXT, hint TEXT, category INTEGER, section INTEGER, right TEXT, answers TEXT); ");
            // Load queries from `pdd.sql` and execute them
            executeRawQueries(db);

            // Scheme update
            if (old < 23) {
                // Create table for Favorites
                db.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, paper INTEGER, num INTEGER, favorite INTEGER); ");

                // Answer update: add date
                db.execSQL("ALTER TABLE answers ADD COLUMN date INTEGER");
                // Answers saved before the date column existed get the current time in seconds, so
                // MAX(date) grouping has a value for them.
                db.execSQL("UPDATE answers SET `date` = " + (System.currentTimeMillis() / 1000));
            }

        }
    }

}
