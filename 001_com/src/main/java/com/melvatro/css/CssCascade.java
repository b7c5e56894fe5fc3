/*
 * Computes cascaded declarations for one element at a time from added style sheets. addSheet
 * stores each sheet's rules as a RuleGroup of matchers; for sheets without scopes it also files
 * class and type selectors in lookup tables by name. computeStyles, called on entering an element,
 * starts a new AtRuleStyles in current, applies the table hits and then every group matcher.
 * exitScope, called on leaving, resets the matchers. Each value competes as a CascadeValue that
 * replaces the stored one only when it compares higher, and snapshot turns current into plain
 * values.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;
import com.melvatro.util.LogSupport;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/** Indexes style sheet rules and computes the cascaded styles of elements. */
public class CssCascade extends LogSupport {
  /**
   * Styles of the element last passed to computeStyles; setInlineStyle, applyDefaultStyles and
   * snapshot read it, so computeStyles must run first.
   */
  AtRuleStyles current;

  /**
   * One RuleGroup per addSheet call, in the order the sheets were added.
   */
  Vector <RuleGroup> groups = new Vector <RuleGroup>();
  /**
   * Maps a class name to entries from unscoped sheets; applyClassRules looks it up with
   * lower-cased class tokens.
   */
  Hashtable <String, Vector <SelectorEntry>> classIndex = new Hashtable <String, Vector <SelectorEntry>>();
  /**
   * Keyed by local name only; applyTypeRules checks the namespace when applying.
   */
  Hashtable <String, Vector <SelectorEntry>> typeIndex = new Hashtable <String, Vector <SelectorEntry>>();

  /**
   * Open element count: computeStyles raises it and exitScope lowers it, and addSheet feeds new
   * matchers one "*" call per open level.
   */
  int depth;
  /**
   * Source order counter: each rule takes the next value, and a higher value wins ties on priority
   * and specificity. Inline and default styles use the current value.
   */
  int order;

  private static boolean isClassSelector(Selector2 s) {
    return s instanceof ClassSelector;
  }

  private static boolean isTypeSelector(Selector2 s) {
    return s instanceof NamespacedName;
  }

  static class SelectorEntry {
    Selector selector;
    SelectorRule rule;
    int order;

    public SelectorEntry(
        Selector selector, SelectorRule rule, int order) {
      this.selector = selector;
      this.rule = rule;
      this.order = order;
    }

    @Override
    public String toString() {
      return selector.toString();
    }
  }

  /**
   * Runs only for unscoped sheets. It files each class or type selector of the rule under its
   * name, so computeStyles can apply it without running a matcher.
   */
  private void indexRule(SelectorRule rule, int ruleIndex) {
    for (int j = 0; j < rule.selectors.length; j++) {
      Selector2 s2 = rule.selectors[j];
      if (isClassSelector(s2)) {
        ClassSelector classSelector = (ClassSelector) s2;
        Vector <SelectorEntry> items =
            classIndex.get(classSelector.className);
        if (items == null) {
          items = new Vector <SelectorEntry>();
          classIndex.put(classSelector.className, items);
        }
        items.add(new SelectorEntry(
            classSelector.createMatcher(),
            rule,
            ruleIndex));
      } else if (isTypeSelector(s2)) {
        NamespacedName typeSelector = (NamespacedName) s2;
        Vector <SelectorEntry> items =
            typeIndex.get(typeSelector.getLocalName());
        if (items == null) {
          items = new Vector <SelectorEntry>();
          typeIndex.put(
              typeSelector.getLocalName(), items);
        }
        items.add(new SelectorEntry(
            typeSelector.createMatcher(),
            rule,
            ruleIndex));
      }
    }
  }

  /**
   * The matchers of one sheet; when scopes is null, values go to the base styles, and otherwise to
   * each named at-rule.
   */
  static class RuleGroup{
    Vector <SelectorEntry> entries = new Vector <SelectorEntry>();
    Set <?> scopes;
    StyleSheet sheet;

    RuleGroup(StyleSheet sheet, Set <?> scopes) {
      this.sheet = sheet;
      this.scopes = scopes;
    }

    /**
     * indexStuff is true for scoped sheets, so their class and type selectors are kept here; for
     * unscoped sheets those are skipped because indexRule already filed them.
     */
    void addRules(
        SelectorRule rule,
        int wildcards,
        int ruleIndex,
        boolean indexStuff) {
      for (int j = 0; j < rule.selectors.length; j++) {
        Selector2 s2 = rule.selectors[j];
        if (!indexStuff &&
            (isClassSelector(s2) || isTypeSelector(s2))) {
          continue;
        }
        Selector matcher = s2.createMatcher();
        // each matcher is advanced by the wildcard count
        for (int w = wildcards; w > 0; w--) {
          matcher.match(null, "*", null, 0);
        }
        entries.add(new SelectorEntry(
            matcher, rule, ruleIndex));
      }
    }
  }

  /**
   * Items other than SelectorRule are skipped and take no order number.
   */
  public void addSheet(StyleSheet sheet, Set <?> scopes) {
    RuleGroup group = new RuleGroup(sheet, scopes);
    for (Object o : sheet.selectors) {
      if (!(o instanceof SelectorRule)) {
        continue;
      }
      SelectorRule rule = (SelectorRule) o;
      if (scopes == null) {
        indexRule(rule, order);
      }
      // indexRule and addRules see the same order value, so a rule's indexed and matched entries
      // cascade alike.
      group.addRules(rule, depth, order++, scopes != null);
    }
    groups.add(group);
  }

  /**
   * The rule is passed as the StyleMap whose declarations are applied, weighted by the selector's
   * specificity.
   */
  private void applyPart(
      Selector2 s2,
      int ruleIndex,
      StyleMap sm,
      String pseudo,
      Set <?> scopes) {
    applyStyles(s2.specificity(), ruleIndex, sm, pseudo, scopes);
  }

  /**
   * Default declarations go to the base styles with a fixed specificity and the current order.
   * Unless marked important themselves, they have priority 0 and lose to any important value.
   */
  public void applyDefaultStyles(Declarations defaults) {
    applyStyles(
        2130706432,
        order,
        defaults,
        null,
        null);
  }

  /**
   * Null values are ignored. The inline value has specificity 0, priority 0 and the current order,
   * so a stored value with higher priority or specificity is kept.
   */
  public void setInlineStyle(String name, Object value) {
    if (value == null) {
      return;
    }
    Declarations styles = current.getBase().getDeclarations();
    CascadeValue cv = (CascadeValue) styles.get(name);
    CascadeValue nv = new CascadeValue(value, 0, 0, order);
    if (cv == null || nv.compareWith(cv) > 0) {
      styles.put(name, nv);
    }
  }

  /**
   * Writes each entry of sm as a CascadeValue, with priority 1 for ImportantValue entries. Writes
   * go to the base styles when scopes is null and to every named at-rule's styles otherwise, and a
   * pseudo name redirects them to that pseudo's declarations. A null sm or map applies nothing.
   */
  private void applyStyles(
      int specificity,
      int ruleIndex,
      StyleMap sm,
      String pseudo,
      Set <?> scopes) {
    if (sm == null || sm.map == null) {
      return;
    }
    for (Object o : sm.map.entrySet()) {
      Map.Entry<?, ?> me = (Map.Entry <?, ?>) o;
      String key = (String) me.getKey();
      int priority = 0;
      Object tempValue = me.getValue();
      if (tempValue instanceof ImportantValue) {
        priority = 1;
      }
      Iterator <?> it =
          scopes == null ? null : scopes.iterator();
      // Runs once for the base styles, or once per scope name.
      while (true) {
        PseudoStyles stylesHolder;
        if (it == null) {
          stylesHolder = current.getBase();
        } else {
          stylesHolder = current.getOrCreateAtRule(
              (String) it.next());
        }
        Declarations allStyles;
        if (pseudo == null) {
          allStyles = stylesHolder.getDeclarations();
        } else {
          allStyles = stylesHolder.getOrCreatePseudo(pseudo);
        }
        CascadeValue cv = (CascadeValue) allStyles.get(key);
        CascadeValue nv = new CascadeValue(
            tempValue, specificity, priority, ruleIndex);
        // When compareWith returns 0, the stored value stays.
        if (cv == null || nv.compareWith(cv) > 0) {
          allStyles.put(key, nv);
        }
        if (it == null || !it.hasNext()) {
          break;
        }
      }
    }
  }

  /**
   * Splits the class attribute on spaces and applies every indexed entry for each lower-cased
   * token. A token listed twice re-applies equal values, which tie and change nothing.
   */
  private void applyClassRules(
      String ns,
      String name,
      AttributeSource source) {
    if (source != null) {
      Object classNames = source.getAttribute(null, "class");
      if (classNames != null) {
        StringTokenizer st = new StringTokenizer(
            classNames.toString(), " ");
        while (st.hasMoreTokens()) {
          String className = st.nextToken().toLowerCase();
          Vector <?> items = classIndex.get(className);
          if (items != null) {
            int len = items.size();
            for (int j = 0; j < len; j++) {
              SelectorEntry entry = (SelectorEntry) items.get(j);
              applyPart(
                  entry.selector.getSource(),
                  entry.order,
                  entry.rule,
                  null,
                  null);
            }
          }
        }
      }
    }
  }

  /**
   * An entry applies when its namespace is a wildcard or equals ns; with ns null, only wildcard
   * entries apply.
   */
  private void applyTypeRules(String ns, String name) {
    Vector <?> items = typeIndex.get(name);
    if (items != null) {
      int len = items.size();
      for (int j = 0; j < len; j++) {
        SelectorEntry entry = (SelectorEntry) items.get(j);
        NamespacedName type = (NamespacedName)
            entry.selector.getSource();
        if (type.isWildcardNamespace() ||
            (ns != null && ns.equals(type.getNamespaceUri()))) {
          applyPart(
              type,
              entry.order,
              entry.rule,
              null,
              null);
        }
      }
    }
  }

  /**
   * Must be paired with one exitScope call per element, because depth and matcher state follow
   * that pairing. Indexed type and class rules are applied before the group matchers run.
   */
  public void computeStyles(
      String ns,
      String name,
      AttributeSource source,
      int parentIndex) {
    depth++;
    current = new AtRuleStyles();
    applyTypeRules(ns, name);
    applyClassRules(ns, name, source);
    Iterator <?> it = groups.iterator();
    while (it.hasNext()) {
      RuleGroup group = (RuleGroup) it.next();
      Iterator <?> it2 = group.entries.iterator();
      while (it2.hasNext()) {
        SelectorEntry entry = (SelectorEntry) it2.next();
        // A failing matcher has its stack trace printed and is skipped, so one bad entry does not
        // stop the rest.
        try {
          MatchResult r =
              entry.selector.match(ns, name, source, parentIndex);
          if (r != null) {
            applyPart(
                entry.selector.getSource(),
                entry.order,
                entry.rule,
                r.pseudo,
                group.scopes);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Resets only group matchers; indexed entries are never matched here, so they hold no match
   * state.
   */
  public void exitScope() {
    depth--;
    Iterator <?> it = groups.iterator();
    while (it.hasNext()) {
      RuleGroup group = (RuleGroup) it.next();
      Iterator <?> it2 = group.entries.iterator();
      while (it2.hasNext()) {
        SelectorEntry entry = (SelectorEntry) it2.next();
        entry.selector.reset();
      }
    }
  }

  static class CascadeValue extends CssPropertyValue {
    int specificity;
    int priority;
    int sourceOrder;
    Object value;

    public CascadeValue(
        Object value, int spec, int priority, int order) {
      this.value = value;
      specificity = spec;
      this.priority = priority;
      sourceOrder = order;
    }

    /**
     * Orders by priority, then specificity, then source order, and a positive result means this
     * value wins. Example: priority 1 with specificity 0 beats priority 0 with specificity 100;
     * with both equal, order 7 beats order 5.
     */
    int compareWith(CascadeValue other) {
      if (priority != other.priority) {
        return priority - other.priority;
      }
      if (specificity != other.specificity) {
        return specificity - other.specificity;
      } else {
        return sourceOrder - other.sourceOrder;
      }
    }

    @Override
    public String toString() {
      if (value == null) {
        return "NULL";
      } else {
        return value.toString();
      }
    }

    @Override
    public void write(PrintWriter out) {
      if (value == null) {
        out.print("NULL");
      } else {
        out.print(value.toString());
      }
    }
  }

  /**
   * Copies the plain values out of a map of CascadeValues; an empty map gives null.
   */
  StyleMap toStyles(HashMap <?, ?> plain) {
    if (plain.isEmpty()) {
      return null;
    }
    StyleMap result = new Declarations();
    Iterator <?> it = plain.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry <?, ?> entry = (Map.Entry <?, ?>) it.next();
      result.put(
          (String) entry.getKey(),
          ((CascadeValue) entry.getValue()).value);
    }
    return result;
  }

  /**
   * Builds plain-valued styles from current. Base declarations and pseudos are copied whole, while
   * an at-rule value is kept only where it beats the base value for the same key and pseudo.
   */
  public AtRuleStyles snapshot() {
    AtRuleStyles newStyles = new AtRuleStyles();
    Iterator <String> pgs = current.atRuleNames();
    PseudoStyles baseStyles = current.getBase();
    if (pgs != null) {
      while (pgs.hasNext()) {
        String atRuleName = pgs.next();
        PseudoStyles newStylesPgs =
            current.getOrCreateAtRule(atRuleName);
        Iterator <String> psNames = newStylesPgs.pseudoNames();
        if (psNames != null) {
          while (psNames.hasNext()) {
            String pseudo = psNames.next();
            Declarations pseudos =
                newStylesPgs.getOrCreatePseudo(pseudo);
            Declarations basePseudos =
                baseStyles.getOrCreatePseudo(pseudo);
            Iterator <?> it = pseudos.keys();
            while (it.hasNext()) {
              String key = (String) it.next();
              CascadeValue value = (CascadeValue) pseudos.get(key);
              CascadeValue baseValue =
                  (CascadeValue) basePseudos.get(key);
              // Example: an at-rule value with specificity 10 over a base value with specificity 1
              // is kept; with the base also at 10 and a later order, the at-rule value is dropped.
              if (baseValue == null ||
                  value.compareWith(baseValue) > 0) {
                Object simpleValue = value.value;
                newStyles.getOrCreateAtRule(atRuleName).
                    getOrCreatePseudo(pseudo).put(key, simpleValue);
              }
            }
          }
        }
        Declarations decls = newStylesPgs.getDeclarations();
        Declarations baseDecls = baseStyles.getDeclarations();
        Iterator <Object> it1 = decls.keys();
        while (it1.hasNext()) {
          String declKey = (String) it1.next();
          CascadeValue declValue =
              (CascadeValue) decls.get(declKey);
          CascadeValue baseValue =
              (CascadeValue) baseDecls.get(declKey);
          if (baseValue == null ||
              declValue.compareWith(baseValue) > 0) {
            Object simpleValue = declValue.value;
            newStyles.getOrCreateAtRule(atRuleName).getDeclarations().
                put(declKey, simpleValue);
          }
        }
      }
    }
    Iterator <String> psNames = baseStyles.pseudoNames();
    if (psNames != null) {
      while (psNames.hasNext()) {
        String pseudo = psNames.next();
        Declarations decls =
            baseStyles.getOrCreatePseudo(pseudo);
        Iterator <?> it = decls.keys();
        while (it.hasNext()) {
          String key = (String) it.next();
          CascadeValue value = (CascadeValue) decls.get(key);
          newStyles.getBase().getOrCreatePseudo(pseudo).
              put(key, value.value);
        }
      }
    }
    Declarations decls = baseStyles.getDeclarations();
    Iterator <Object> it1 = decls.keys();
    while (it1.hasNext()) {
      String key = (String) it1.next();
      CascadeValue value = (CascadeValue) decls.get(key);
      newStyles.getBase().getDeclarations().put(key, value.value);
    }
    return newStyles;
  }
}
