/*
 * Matches an element on one attribute. The constructor maps the CSS operator text to an
 * AttributeOperator and keeps the expected value as a string, and match compares that value with
 * the attribute's string form. containsWord handles the ~= operator, and toString maps the
 * operator back to its text.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

public class AttributeSelector extends Selector {
  String attribute;

  public enum AttributeOperator {Eq, NEq, InList, StartsWith1, StartsWith2, EndsWith, Contains, Undef}

  AttributeOperator operator;
  String expected;

  AttributeSelector(
      Selector2 part,
      String namespace,
      String attribute,
      String rawOp,
      Object value) {
    super(part);
    this.attribute = attribute;
    // A null value leaves expected null, which makes match accept any element that has the
    // attribute and makes toString print just [name].
    expected = value == null ? null : value.toString();
    if (rawOp.equals("=")) {
      operator = AttributeOperator.Eq;
    } else if (rawOp.equals("!=")) {
      operator = AttributeOperator.NEq;
    } else if (rawOp.equals("~=")) {
      operator = AttributeOperator.InList;
    } else if (rawOp.equals("|=")) {
      operator = AttributeOperator.StartsWith1;
    } else if (rawOp.equals("^=")) {
      operator = AttributeOperator.StartsWith2;
    } else if (rawOp.equals("$=")) {
      operator = AttributeOperator.EndsWith;
    } else if (rawOp.equals("*=")) {
      operator = AttributeOperator.Contains;
    } else {
      // Any other operator text becomes Undef, which match rejects with an exception once a value
      // is present.
      operator = AttributeOperator.Undef;
    }

  }

  @Override
  public void reset() {
  }

  /**
   * Tells whether needle is a whole space-separated word of hay's string form. It walks the words
   * with startIndex at a word's start and lastMark at the space after it, or at the length for the
   * last word, and stops when a word has needle's length and text. Example: hay "a b c", needle
   * "b": the word at 0..1 fails, then startIndex 2 with lastMark 3 matches.
   */
  public static boolean containsWord(Object hay, String needle) {
    String sHay = hay.toString();
    int hayLen = sHay.length();
    int valLen = needle.length();
    int mark = sHay.indexOf(needle);
    if (mark < 0) {
      return false;
    }
    if (mark == 0 && hayLen == valLen) {
      return true;
    }
    int lastMark, startIndex;
    lastMark = sHay.indexOf(' ');
    // With no space the value is a single word, and it was not exactly needle.
    if (lastMark < 0) {
      return false;
    }
    startIndex = 0;
    while (lastMark != startIndex + valLen ||
        !sHay.regionMatches(startIndex, needle, 0, valLen)) {
      startIndex = lastMark + 1;
      // Running past the end means no word matched.
      if (startIndex > hayLen) {
        return false;
      }
      lastMark = sHay.indexOf(' ', startIndex);
      if (lastMark < 0) {
        lastMark = hayLen;
      }
    }
    return true;
  }

  @Override
  public MatchResult match(
      String ns,
      String name,
      AttributeSource attributes,
      int parentIndex) {
    // AdjacentSelector and NotSelector pass parentIndex 1 in some calls; any non-zero value gives
    // no match here.
    if (attributes == null || parentIndex > 0) {
      return null;
    }
    Object value = attributes.getAttribute(null, attribute);
    if (value == null) {
      return null;
    }
    if (expected == null) {
      return MatchResult.MATCHED;
    }
    switch (operator) {
      case Eq:
        return expected.equals(value.toString()) ? MatchResult.MATCHED : null;
      case NEq:
        return expected.equals(value.toString()) ? null : MatchResult.MATCHED;
      case InList:
        return containsWord(value, expected.toString()) ?
               MatchResult.MATCHED : null;
      case StartsWith1: {
        String sv = value.toString();
        // For |=, expected "en" matches "en" and "en-US" but not "english".
        return expected.equals(sv) || sv.startsWith(expected + "-") ?
               MatchResult.MATCHED : null;
      }
      case StartsWith2:
        return value.toString().startsWith(expected) ? MatchResult.MATCHED : null;
      case EndsWith:
        return value.toString().endsWith(expected) ? MatchResult.MATCHED : null;
      case Contains:
        return value.toString().indexOf(expected) >= 0 ? MatchResult.MATCHED : null;
      default:
        throw new RuntimeException("Unknown op: " + operator);
    }
  }

  @Override
  public String toString() {
    if (expected == null) {
      return "[" + attribute + "]";
    }
    String op = "";
    switch (operator) {
      case Eq:
        op = "=";
        break;
      case NEq:
        op = "!=";
        break;
      case InList:
        op = "~=";
        break;
      case StartsWith1:
        op = "|=";
        break;
      case StartsWith2:
        op = "^=";
        break;
      case EndsWith:
        op = "$=";
        break;
      case Contains:
        op = "*=";
        break;
    }
    return "[" + attribute + op + expected + "]";
  }
}
