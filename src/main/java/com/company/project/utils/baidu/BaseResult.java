package com.company.project.utils.baidu;

/**
 * Reply of the Baidu face API (detect, match): error_code 0 means success. For match, result.score
 * is the similarity of the two faces.
 */
public class BaseResult {
    /**
     * Fields are named as the API's JSON keys, snake_case included; renaming them breaks the
     * mapping.
     */
    private int error_code;
    private String error_msg;
    private Result result;

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private double score;

        public double getScore() {
            return score;
        }
    }
}
