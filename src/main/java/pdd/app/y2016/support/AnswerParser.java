package pdd.app.y2016.support;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Options of a question as the `answers` column holds them: one after another, split by "|".
 */
public class AnswerParser {

    public static ArrayList<String> parse(String answers) {
        // A new list, since Question.shuffleOptions clears and refills it.
        return new ArrayList<>(Arrays.asList(answers.split("\\|")));
    }
}
