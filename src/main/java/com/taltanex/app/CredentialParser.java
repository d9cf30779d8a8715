/*
 * Turns the recognized text of one credential type into labelled fields and warnings. `parse`
 * splits the text into normalized lines and hands them to one parser per type. Each parser reads
 * labelled values through `findLabeled` and `findMultilineLabeled`, scans the raw text with
 * regexes for numbers, and falls back to keyword heuristics. `addField` keeps only non-empty
 * values, and checksum results from `CredentialValidators` set each field's valid flag and decide
 * the warnings.
 */
package com.taltanex.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CredentialParser {
  /**
   * Matches an 18-character ID: six digits not starting with 0, a year beginning 18, 19 or 20,
   * month 01–12, day 01–31, three digits and a digit or X check character. The lookarounds stop it
   * matching inside a longer digit run, and callers run it on whitespace-stripped text.
   */
  private static final Pattern CHINESE_ID_PATTERN =
      Pattern.compile("(?<!\\d)[1-9]\\d{5}(?:18|19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx](?!\\d)");
  /**
   * Matches 12 to 19 digits, which may be separated by spaces, tabs or hyphens, so "6222 0000 1111
   * 2222" is one 16-digit candidate.
   */
  private static final Pattern CARD_NUMBER_PATTERN =
      Pattern.compile("(?<!\\d)\\d(?:[ \\t-]*\\d){11,18}(?!\\d)");
  private static final Pattern EMAIL_PATTERN =
      Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);
  /**
   * Matches an optional +86 prefix and then 11 digits starting 13–19, with at most one space or
   * hyphen between any two of the last nine digits.
   */
  private static final Pattern MOBILE_PATTERN =
      Pattern.compile("(?<!\\d)(?:\\+?86[ -]?)?1[3-9]\\d(?:[ -]?\\d){8}(?!\\d)");
  /**
   * Matches a leading 0 with two or three more area digits, an optional separator and a 7- or
   * 8-digit local number.
   */
  private static final Pattern TELEPHONE_PATTERN =
      Pattern.compile("(?<!\\d)(?:\\+?86[ -]?)?0\\d{2,3}[ -]?\\d{7,8}(?!\\d)");
  /**
   * Also matches the domain part of an email, which is why the business-card parser blanks out
   * emails before using it.
   */
  private static final Pattern WEBSITE_PATTERN =
      Pattern.compile("(?:https?://)?(?:www\\.)?[A-Z0-9][A-Z0-9.-]*\\.[A-Z]{2,}(?:/\\S*)?", Pattern.CASE_INSENSITIVE);
  /**
   * Matches a month 01–12, a slash, dot or hyphen, and a two- or four-digit year, such as 08/27 or
   * 08-2027.
   */
  private static final Pattern EXPIRY_PATTERN =
      Pattern.compile("(?<!\\d)(?:0[1-9]|1[0-2])[/.-](?:\\d{2}|\\d{4})(?!\\d)");
  /**
   * Expects upper-case input, because callers upper-case the compacted text first.
   */
  private static final Pattern PLATE_PATTERN =
      Pattern.compile("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{4,5}[A-Z0-9挂学警港澳]");
  /**
   * Matches 17 characters from which I, O and Q are excluded. The lookarounds only guard
   * upper-case letters and digits, which holds because callers upper-case the text first.
   */
  private static final Pattern VIN_PATTERN =
      Pattern.compile("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])");
  /**
   * Stop labels end a value on the same line, and a following line that starts with one of them is
   * never taken as a value.
   */
  private static final String[] ID_STOPS = new String[] {"姓名", "性别", "民族", "出生", "住址", "公民身份号码", "身份号码", "签发机关", "有效期限"};
  private static final String[] DRIVER_STOPS = new String[] {"证号", "姓名", "性别", "国籍", "住址", "出生日期", "初次领证日期", "准驾车型", "有效期限", "档案编号"};
  private static final String[] VEHICLE_STOPS = new String[] {"号牌号码", "车辆类型", "所有人", "住址", "使用性质", "品牌型号", "车辆识别代号", "发动机号码", "注册日期", "发证日期", "核定载人数", "总质量", "整备质量", "外廓尺寸"};

  private CredentialParser() {}

  static CredentialRecognitionResult parse(CredentialType type, String rawText) {
    // A null type is parsed as an ID card.
    CredentialType safeType = type == null ? CredentialType.ID_CARD : type;
    List<String> lines = splitLines(rawText);
    switch (safeType) {
      case BUSINESS_CARD:
        return parseBusinessCard(lines, rawText);
      case BANK_CARD:
        return parseBankCard(lines, rawText);
      case DRIVER_LICENSE:
        return parseDriverLicense(lines, rawText);
      case VEHICLE_LICENSE:
        return parseVehicleLicense(lines, rawText);
      case ID_CARD:
      default:
        return parseIdCard(lines, rawText);
    }
  }

  private static CredentialRecognitionResult parseIdCard(List<String> lines, String rawText) {
    List<CredentialField> fields = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    addField(fields, "name", "姓名", findLabeled(lines, ID_STOPS, "姓名"));
    addField(fields, "sex", "性别", findLabeled(lines, ID_STOPS, "性别"));
    addField(fields, "ethnicity", "民族", findLabeled(lines, ID_STOPS, "民族"));
    addField(fields, "birth_date", "出生日期", findLabeled(lines, ID_STOPS, "出生", "出生日期"));
    // The address may span several lines, giving up to three pieces in total.
    addField(fields, "address", "住址", findMultilineLabeled(lines, "住址", ID_STOPS, 3));
    // The ID number is searched in the whole raw text, not by label, so it is found wherever it
    // sits.
    String idNumber = findChineseId(rawText);
    boolean idValid = CredentialValidators.isValidChineseId(idNumber);
    addField(fields, "id_number", "公民身份号码", idNumber, idValid);
    addField(fields, "issuing_authority", "签发机关", findLabeled(lines, ID_STOPS, "签发机关"));
    addField(fields, "validity", "有效期限", findLabeled(lines, ID_STOPS, "有效期限"));
    if (!idNumber.isEmpty() && !idValid) warnings.add("身份证号码校验未通过，请对照原件核验");
    if (idNumber.isEmpty()) warnings.add("未识别到完整的公民身份号码");
    return result(CredentialType.ID_CARD, fields, rawText, warnings);
  }

  private static CredentialRecognitionResult parseBankCard(List<String> lines, String rawText) {
    List<CredentialField> fields = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    // Chooses the longest candidate that passes Luhn, so a card with no such number gets no
    // card_number field.
    String cardNumber = findValidCardNumber(rawText);
    addField(fields, "card_number", "卡号", cardNumber, CredentialValidators.passesLuhn(cardNumber));
    addField(fields, "issuer", "发卡机构", findBankName(lines));
    addField(fields, "card_type", "卡片类型", findFirstContaining(lines, "借记卡", "储蓄卡", "信用卡", "DEBIT", "CREDIT"));
    // VALID and the expiry label are stop labels here so that an expiry printed on the cardholder
    // line is cut off.
    addField(fields, "cardholder", "持卡人", findLabeled(lines, new String[] {"持卡人", "CARDHOLDER", "VALID", "有效期"}, "持卡人", "CARDHOLDER"));
    addField(fields, "expiry", "有效期", findPattern(rawText, EXPIRY_PATTERN));
    if (cardNumber.isEmpty()) warnings.add("未识别到通过 Luhn 校验的银行卡号");
    return result(CredentialType.BANK_CARD, fields, rawText, warnings);
  }

  private static CredentialRecognitionResult parseBusinessCard(List<String> lines, String rawText) {
    List<CredentialField> fields = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    // One stop list is shared by all labelled lookups on the card, so each value ends where the
    // next known label begins.
    String[] stops = new String[] {"姓名", "NAME", "公司", "COMPANY", "职位", "职务", "TITLE", "地址", "ADD", "电话", "TEL", "手机", "MOBILE", "邮箱", "EMAIL"};
    String name = findLabeled(lines, stops, "姓名", "NAME");
    // Falls back to heuristics when no label is printed. The same pattern applies to company,
    // title and address below.
    if (name.isEmpty()) name = inferBusinessName(lines);
    addField(fields, "name", "姓名", name);
    String company = findLabeled(lines, stops, "公司", "COMPANY");
    if (company.isEmpty()) company = findBusinessCompany(lines);
    addField(fields, "company", "公司", company);
    String title = findLabeled(lines, stops, "职位", "职务", "TITLE");
    if (title.isEmpty()) title = findBusinessTitle(lines);
    addField(fields, "title", "职位", title);
    addField(fields, "mobile", "手机", joinMatches(rawText, MOBILE_PATTERN));
    addField(fields, "telephone", "电话", joinMatches(rawText, TELEPHONE_PATTERN));
    addField(fields, "email", "邮箱", joinMatches(rawText, EMAIL_PATTERN));
    // Emails are blanked first so that their domains are not reported again as websites.
    addField(fields, "website", "网站", joinMatches(EMAIL_PATTERN.matcher(rawText).replaceAll(" "), WEBSITE_PATTERN));
    String address = findLabeled(lines, stops, "地址", "ADDRESS", "ADD");
    if (address.isEmpty()) address = findAddressLine(lines);
    addField(fields, "address", "地址", address);
    if (fields.isEmpty()) warnings.add("未提取到名片字段，请查看原始文字");
    return result(CredentialType.BUSINESS_CARD, fields, rawText, warnings);
  }

  private static CredentialRecognitionResult parseDriverLicense(List<String> lines, String rawText) {
    List<CredentialField> fields = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    // Falls back to the first ID-shaped number, and validity is judged by the ID checksum in both
    // cases.
    String number = findLabeled(lines, DRIVER_STOPS, "证号", "驾驶证号");
    if (number.isEmpty()) number = findChineseId(rawText);
    boolean numberValid = CredentialValidators.isValidChineseId(number);
    addField(fields, "license_number", "证号", number, numberValid);
    addField(fields, "name", "姓名", findLabeled(lines, DRIVER_STOPS, "姓名"));
    addField(fields, "sex", "性别", findLabeled(lines, DRIVER_STOPS, "性别"));
    addField(fields, "nationality", "国籍", findLabeled(lines, DRIVER_STOPS, "国籍"));
    addField(fields, "address", "住址", findMultilineLabeled(lines, "住址", DRIVER_STOPS, 2));
    addField(fields, "birth_date", "出生日期", findLabeled(lines, DRIVER_STOPS, "出生日期", "出生"));
    addField(fields, "first_issue_date", "初次领证日期", findLabeled(lines, DRIVER_STOPS, "初次领证日期", "初次领证"));
    addField(fields, "vehicle_class", "准驾车型", findLabeled(lines, DRIVER_STOPS, "准驾车型"));
    addField(fields, "validity", "有效期限", findLabeled(lines, DRIVER_STOPS, "有效期限"));
    if (!number.isEmpty() && !numberValid) warnings.add("驾驶证证号校验未通过，请对照原件核验");
    return result(CredentialType.DRIVER_LICENSE, fields, rawText, warnings);
  }

  private static CredentialRecognitionResult parseVehicleLicense(List<String> lines, String rawText) {
    List<CredentialField> fields = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    String plate = findLabeled(lines, VEHICLE_STOPS, "号牌号码", "号牌号");
    // The fallback runs on upper-cased text with all whitespace removed, so "京a 12345" is read as
    // "京A12345".
    if (plate.isEmpty()) plate = findPattern(compact(rawText).toUpperCase(Locale.ROOT), PLATE_PATTERN);
    addField(fields, "plate_number", "号牌号码", plate);
    addField(fields, "vehicle_type", "车辆类型", findLabeled(lines, VEHICLE_STOPS, "车辆类型"));
    addField(fields, "owner", "所有人", findLabeled(lines, VEHICLE_STOPS, "所有人"));
    addField(fields, "address", "住址", findMultilineLabeled(lines, "住址", VEHICLE_STOPS, 2));
    addField(fields, "use_nature", "使用性质", findLabeled(lines, VEHICLE_STOPS, "使用性质"));
    addField(fields, "model", "品牌型号", findLabeled(lines, VEHICLE_STOPS, "品牌型号"));
    String vin = findLabeled(lines, VEHICLE_STOPS, "车辆识别代号", "车辆识别代码", "VIN");
    // Uses the same compact, upper-cased fallback as the plate, so a VIN broken by spaces still
    // forms 17 characters.
    if (vin.isEmpty()) vin = findPattern(compact(rawText).toUpperCase(Locale.ROOT), VIN_PATTERN);
    addField(fields, "vin", "车辆识别代号", vin);
    addField(fields, "engine_number", "发动机号码", findLabeled(lines, VEHICLE_STOPS, "发动机号码", "发动机号"));
    addField(fields, "registration_date", "注册日期", findLabeled(lines, VEHICLE_STOPS, "注册日期"));
    addField(fields, "issue_date", "发证日期", findLabeled(lines, VEHICLE_STOPS, "发证日期"));
    if (plate.isEmpty()) warnings.add("未识别到完整号牌号码");
    if (vin.isEmpty()) warnings.add("未识别到 17 位车辆识别代号");
    return result(CredentialType.VEHICLE_LICENSE, fields, rawText, warnings);
  }

  private static CredentialRecognitionResult result(CredentialType type, List<CredentialField> fields, String rawText, List<String> warnings) {
    return new CredentialRecognitionResult(type, fields, rawText, warnings);
  }

  private static void addField(List<CredentialField> fields, String key, String label, String value) {
    addField(fields, key, label, value, false);
  }

  /**
   * The value is cleaned first, and a blank value adds no field at all. The two-argument overload
   * passes valid=false.
   */
  private static void addField(List<CredentialField> fields, String key, String label, String value, boolean valid) {
    String clean = cleanValue(value);
    if (!clean.isEmpty()) fields.add(new CredentialField(key, label, clean, valid));
  }

  /**
   * Returns an empty list for null. Carriage returns become newlines and runs of newlines split,
   * so blank lines vanish. Full-width colons become ASCII, and inner spaces and tabs collapse to
   * one.
   */
  private static List<String> splitLines(String rawText) {
    List<String> lines = new ArrayList<>();
    if (rawText == null) return lines;
    for (String part : rawText.replace('\r', '\n').replace('：', ':').split("\\n+")) {
      String value = part.trim().replaceAll("[ \\t]+", " ");
      if (!value.isEmpty()) lines.add(value);
    }
    return lines;
  }

  // The value follows the label on the same line, or else stands alone on the next line.
  private static String findLabeled(List<String> lines, String[] stopLabels, String... labels) {
    // Lines are scanned in order and every label is tried on each line, so the earliest line
    // carrying any of the labels wins. Matching uses a whitespace-free, upper-cased copy, so "姓 名"
    // and "name" both match.
    for (int i = 0; i < lines.size(); i++) {
      String compact = compact(lines.get(i));
      String upper = compact.toUpperCase(Locale.ROOT);
      for (String label : labels) {
        String token = compact(label).toUpperCase(Locale.ROOT);
        int index = upper.indexOf(token);
        // A label found mid-line is accepted only when the line itself begins with a stop label.
        // This lets a second field on a multi-field line be read, while the label is ignored
        // inside free text.
        if (index < 0 || (index > 0 && !startsWithAnyLabel(compact, stopLabels))) continue;
        String value = stripSeparator(compact.substring(index + token.length()));
        // For "姓名张三 性别男" the remainder "张三性别男" is cut at 性别, giving "张三".
        value = trimAtLabels(value, stopLabels, label);
        if (!value.isEmpty()) return value;
        // When nothing follows the label, the next line is used unless it starts with a stop
        // label.
        if (i + 1 < lines.size()) {
          String next = compact(lines.get(i + 1));
          if (!startsWithAnyLabel(next, stopLabels)) return next;
        }
      }
    }
    return "";
  }

  // Joins the labelled value with following lines until a stop label or an ID number appears.
  private static String findMultilineLabeled(List<String> lines, String label, String[] stopLabels, int maxExtraLines) {
    // Only the first line that begins with the label is used. Each piece is whitespace-stripped
    // and pieces are joined by single spaces. Because `used` counts a non-empty same-line value,
    // `maxExtraLines` bounds the total pieces: with 3, "住址北京市" plus two following lines is the
    // most.
    for (int i = 0; i < lines.size(); i++) {
      String compact = compact(lines.get(i));
      int index = compact.indexOf(label);
      if (index != 0) continue;
      StringBuilder value = new StringBuilder(trimAtLabels(stripSeparator(compact.substring(index + label.length())), stopLabels, label));
      int used = value.length() == 0 ? 0 : 1;
      for (int j = i + 1; j < lines.size() && used < maxExtraLines; j++) {
        String next = compact(lines.get(j));
        // An ID number ends the address, which stops the number line below an address being merged
        // into it.
        if (startsWithAnyLabel(next, stopLabels) || CHINESE_ID_PATTERN.matcher(next).find()) break;
        if (value.length() > 0) value.append(' ');
        value.append(next);
        used++;
      }
      return value.toString();
    }
    return "";
  }

  /**
   * Cuts the value at the earliest occurrence of any other stop label, compared
   * case-insensitively. The current label is skipped so that its own text cannot truncate the
   * value.
   */
  private static String trimAtLabels(String value, String[] stopLabels, String currentLabel) {
    String upper = value.toUpperCase(Locale.ROOT);
    int end = value.length();
    for (String stop : stopLabels) {
      if (stop.equalsIgnoreCase(currentLabel)) continue;
      int index = upper.indexOf(compact(stop).toUpperCase(Locale.ROOT));
      if (index >= 0 && index < end) end = index;
    }
    return stripSeparator(value.substring(0, end));
  }

  /**
   * Compares as a prefix, ignoring whitespace and case.
   */
  private static boolean startsWithAnyLabel(String value, String[] labels) {
    String compact = compact(value).toUpperCase(Locale.ROOT);
    for (String label : labels) {
      if (compact.startsWith(compact(label).toUpperCase(Locale.ROOT))) return true;
    }
    return false;
  }

  // Prefers a checksum-valid ID number, otherwise falls back to the first match.
  private static String findChineseId(String rawText) {
    // Compaction joins digits split by spaces. The first pass returns the first checksum-valid
    // match. After the reset the second pass returns the first match even if invalid, so callers
    // can warn, and it returns empty if nothing matches.
    String compact = compact(rawText);
    Matcher matcher = CHINESE_ID_PATTERN.matcher(compact);
    while (matcher.find()) {
      String candidate = CredentialValidators.normalizeChineseId(matcher.group());
      if (CredentialValidators.isValidChineseId(candidate)) return candidate;
    }
    matcher.reset();
    return matcher.find() ? CredentialValidators.normalizeChineseId(matcher.group()) : "";
  }

  private static String findValidCardNumber(String rawText) {
    if (rawText == null) return "";
    String best = "";
    // The raw text is not compacted because the pattern already allows separators. On equal length
    // the earlier candidate is kept.
    Matcher matcher = CARD_NUMBER_PATTERN.matcher(rawText);
    while (matcher.find()) {
      String candidate = CredentialValidators.normalizeCardNumber(matcher.group());
      if (CredentialValidators.passesLuhn(candidate) && candidate.length() > best.length()) best = candidate;
    }
    return best;
  }

  private static String findBankName(List<String> lines) {
    for (String line : lines) {
      String upper = line.toUpperCase(Locale.ROOT);
      // " BANK" needs a preceding space, so it must follow another word on the line. Lines
      // mentioning 银行卡 or longer than 40 characters are skipped.
      if ((line.contains("银行") || upper.contains(" BANK")) && !line.contains("银行卡") && line.length() <= 40) {
        return stripSeparator(line);
      }
    }
    return "";
  }

  private static String findFirstContaining(List<String> lines, String... keywords) {
    for (String line : lines) {
      String upper = line.toUpperCase(Locale.ROOT);
      // Returns the matching keyword itself, not the line. Within a line, earlier keywords in the
      // list take precedence.
      for (String keyword : keywords) if (upper.contains(keyword.toUpperCase(Locale.ROOT))) return keyword;
    }
    return "";
  }

  private static String inferBusinessName(List<String> lines) {
    for (String line : lines) {
      String compact = compact(line);
      // A name is a whole line of two to four Han characters that holds none of the business
      // keywords.
      if (compact.matches("[\\p{IsHan}]{2,4}") && !hasBusinessKeyword(compact)) return compact;
    }
    return "";
  }

  private static String findBusinessCompany(List<String> lines) {
    for (String line : lines) {
      // Returns the whole first line holding any organization keyword.
      if (line.contains("公司") || line.contains("集团") || line.contains("事务所") || line.contains("工作室") || line.contains("研究院") || line.contains("大学")) return stripSeparator(line);
    }
    return "";
  }

  private static String findBusinessTitle(List<String> lines) {
    String[] titles = new String[] {"经理", "总监", "总裁", "董事", "工程师", "顾问", "主管", "创始人", "CEO", "CTO", "DESIGNER", "DIRECTOR", "MANAGER"};
    for (String line : lines) {
      String upper = line.toUpperCase(Locale.ROOT);
      // Returns the whole first line containing any title keyword, compared case-insensitively.
      for (String title : titles) if (upper.contains(title.toUpperCase(Locale.ROOT))) return stripSeparator(line);
    }
    return "";
  }

  private static String findAddressLine(List<String> lines) {
    for (String line : lines) {
      // Lines containing a mobile number or an email are rejected even if they hold an address
      // keyword.
      if ((line.contains("省") || line.contains("市") || line.contains("区") || line.contains("路") || line.contains("街") || line.contains("大厦"))
          && !MOBILE_PATTERN.matcher(line).find() && !EMAIL_PATTERN.matcher(line).find()) return stripSeparator(line);
    }
    return "";
  }

  private static boolean hasBusinessKeyword(String value) {
    return value.contains("公司") || value.contains("经理") || value.contains("电话") || value.contains("地址") || value.contains("邮箱");
  }

  private static String joinMatches(String text, Pattern pattern) {
    if (text == null) return "";
    // A LinkedHashSet drops duplicate matches but keeps first-seen order. Values are joined with "
    // / ", and no match gives an empty string.
    Set<String> values = new LinkedHashSet<>();
    Matcher matcher = pattern.matcher(text);
    while (matcher.find()) values.add(cleanValue(matcher.group()));
    return String.join(" / ", values);
  }

  /**
   * Returns only the first match, or an empty string for null text or no match.
   */
  private static String findPattern(String text, Pattern pattern) {
    if (text == null) return "";
    Matcher matcher = pattern.matcher(text);
    return matcher.find() ? matcher.group() : "";
  }

  private static String compact(String value) {
    // Removes all whitespace, including inside the value, and turns full-width colons into ASCII
    // ones.
    return value == null ? "" : value.replaceAll("\\s+", "").replace('：', ':');
  }

  private static String stripSeparator(String value) {
    // Strips leading whitespace, colons and pipes only, so a separator inside the value is kept.
    return value == null ? "" : value.replaceFirst("^[\\s:：|]+", "").trim();
  }

  private static String cleanValue(String value) {
    // Null becomes empty, and inner spaces and tabs collapse to one space.
    return value == null ? "" : value.trim().replaceAll("[ \\t]+", " ");
  }
}
