/*
 * Stand-in for the external text model behind POST /api/real/v1/generations: not a model. Its
 * output is made plainly from the submitted text. Not app code.
 */
package com.garrinor.stubs;

final class GenerationModel {
    static final String NAME = "stand-in-echo-1";

    private GenerationModel() {}

    static String generate(String text, String locale) {
        String first = text.split("[.!?。！？\\n]")[0].trim();
        int words = text.trim().split("\\s+").length;
        return "zh-CN".equals(locale)
                ? "你写下了：「" + first + "」。慢慢读一遍，留意其中最重的一个词，并为它留一次呼吸。"
                : "You wrote: \"" + first + "\" (" + words + " words). Read it once more slowly, notice the word"
                        + " that weighs most, and give it one breath.";
    }
}
