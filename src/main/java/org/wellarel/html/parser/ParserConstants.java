package org.wellarel.html.parser;

/**
 * Token kinds and lexical states of HtmlLexer, as TokenParser uses them.
 */
public interface ParserConstants {

    int EOF = 0;
    int NEWLINE = 9;
    int TAG_START = 11;
    int COMMENT_START = 12;
    int END_TAG_START = 14;
    int DECLARATION_START = 15;
    int TEXT = 16;
    int SCRIPT_NAME = 17;
    int STYLE_NAME = 18;
    int SVG_NAME = 19;
    int TAG_NAME = 20;
    int ATTRIBUTE_NAME = 23;
    int TAG_END = 24;
    int EMPTY_TAG_END = 25;
    int EQUALS = 26;
    int ATTRIBUTE_VALUE = 31;
    int DECLARATION = 33;
    int DECLARATION_END = 34;
    int STYLE_END = 35;
    int SVG_END = 36;
    int COMMENT_END = 40;
    int SCRIPT_END = 44;

    /** lexical states, indices into HtmlLexer.lexStateNames */
    int Comment = 0;
    int Script = 1;
    int Svg = 2;
    int Style = 3;
    int Declaration = 4;
    int AttributeValue = 5;
    int ProcessTag = 6;
    int StartTag = 7;
    int DEFAULT = 8;

    /** a description of each kind, for error messages */
    String[] TOKEN_IMAGE = {
        "<EOF>", "<1>", "<2>", "<3>", "<4>", "<5>", "<6>", "<7>", "<8>", "<NEWLINE>",
        "<LESS_THAN_RUN>", "\"<\"", "\"<!--\"", "<END_TAG_RUN>", "\"</\"", "\"<!\"", "<TEXT>", "\"script\"", "\"style\"", "\"svg\"",
        "<TAG_NAME>", "<LESS_THAN_TEXT>", "<WHITESPACE>", "<ATTRIBUTE_NAME>", "\">\"", "\"/>\"", "\"=\"", "<END_TAG_IN_TAG>", "<TAG_IN_TAG>", "<TAG_CHAR>",
        "<VALUE_WHITESPACE>", "<ATTRIBUTE_VALUE>", "<VALUE_CHAR>", "<DECLARATION>", "\">\"", "\"</style>\"", "\"</svg>\"", "<BODY_NEWLINE>", "<BODY_TEXT>", "<BODY_CHAR>",
        "\"-->\"", "\"-\"", "<COMMENT_DASHES>", "<COMMENT_TEXT>", "\"</script>\"",
    };
}
