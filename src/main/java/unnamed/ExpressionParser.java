/*
 * Evaluates integer expressions as long values by recursive descent, with named variables kept
 * across calls. From loosest to tightest binding: a top-level assignment, then + and -, then * /
 * %, then ^ (right-associative), then a single leading sign, then parentheses, numbers and names.
 * Every parse method shares the scanner fields token, tokenType and position, which nextToken
 * advances. Any failure is an IllegalArgumentException carrying one of two messages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ExpressionParser {

	/**
	 * Maps each variable name to a Long. Values persist between evaluate calls, so "a=5" followed
	 * by "a*2" gives 10.
	 */
	private Hashtable variables;
	private String source;
	/**
	 * Current token; its kind is held in tokenType and the next unread index in position.
	 */
	private String token;
	private int tokenType;
	private int position;
	private static final int TOKEN_SYMBOL = 0;
	private static final int TOKEN_OPERATOR = 1;
	private static final int TOKEN_VARIABLE = 2;
	private static final int TOKEN_NUMBER = 3;
	private static final String[] ERRORS;

	private static final int ERR_SYNTAX = 0;
	private static final int ERR_ARITHMETIC = 1;
	static {

		ERRORS = new String[2];
		// Syntax error message
		ERRORS[0] = "\u8868\u8fbe\u5f0f\u9519\u8bef";
		// Arithmetic error message
		ERRORS[1] = "\u7b97\u672f\u9519\u8bef";

	}

	public ExpressionParser() {
		variables = new Hashtable();
	}

	/**
	 * Synchronized because the scanner state is shared. Input of only spaces fails, as does a
	 * leftover token: "1 2" parses 1, then finds "2" and throws.
	 */
	public final synchronized long evaluate(String expr)
			throws IllegalArgumentException {
		this.source = expr;
		position = 0;
		nextToken();
		if (token.equals("\ufffd\ufffd")) {
			throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
		}
		long l = parseAssignment();
		if (!token.equals("\ufffd\ufffd")) {
			throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
		} else {
			return l;
		}
	}

	public final String[] getVariableNames() {
		Enumeration enumeration = variables.keys();
		Vector vector = new Vector();
		for (; enumeration.hasMoreElements(); vector
				.addElement(enumeration.nextElement()))
			;
		String[] out = new String[vector.size()];
		vector.copyInto(out);
		return out;
	}

	/**
	 * An assignment is recognised only when the first token is a variable followed by '='.
	 * Otherwise position steps back over the token just read and the variable token is restored.
	 * For "a+1", position returns to the '+' and token is "a" again.
	 */
	private long parseAssignment() throws IllegalArgumentException {
		if (tokenType == TOKEN_VARIABLE) {
			String var = new String(token);
			int type = tokenType;
			nextToken();
			if (token.equals("=")) {
				nextToken();
				// The right side is a sum, so "a=b=1" stops at the second '=' and evaluate throws.
				long value = parseSum();
				variables.put(var, new Long(value));
				return value;
			}
			if (token != "\ufffd\ufffd") {
				position -= token.length();
			}
			token = new String(var);
			tokenType = type;
		}
		return parseSum();
	}

	/**
	 * Left-associative: "10-3-2" gives 5. long overflow wraps silently.
	 */
	private long parseSum() throws IllegalArgumentException {
		long val = parseProduct();
		char operator;
		while ((operator = token.charAt(0)) == '+' || operator == '-') {
			nextToken();
			long factor = parseProduct();
			switch (operator) {
			case '-':
				val -= factor;
				break;
			case '+':
				val += factor;
				break;
			}
		}
		return val;
	}

	/**
	 * Division and remainder truncate toward zero, as Java's long operators do. A zero divisor
	 * throws the arithmetic message.
	 */
	private long parseProduct() throws IllegalArgumentException {
		long val = parsePower();
		char operator;
		while ((operator = token.charAt(0)) == '*' || operator == '/'
				|| operator == '%') {
			nextToken();
			long factor = parsePower();
			switch (operator) {
			case '*':
				val *= factor;
				break;
			case '/':
				if (factor == 0) {
					throw new IllegalArgumentException(ERRORS[ERR_ARITHMETIC]);
				}
				val /= factor;
				break;
			case '%':
				if (factor == 0) {
					throw new IllegalArgumentException(ERRORS[ERR_ARITHMETIC]);
				}
				val %= factor;
				break;
			}
		}
		return val;
	}

	/**
	 * Right-associative through recursion: "2^3^2" gives 2^9 = 512. A negative exponent gives 0
	 * and exponent 0 gives 1. Larger exponents use repeated multiplication with no overflow check.
	 */
	private long parsePower() throws IllegalArgumentException {
		long val;

		val = parseUnary();

		if (token.equals("^")) {
			nextToken();
			long x1 = val;
			long x2 = parsePower();

			if (x2 < 0) {
				val = 0;
			} else if (x2 == 0) {
				val = 1;
			} else {
				val = x1;
				--x2;
				while (x2 > 0) {
					val *= x1;
					--x2;
				}
			}

		}

		return val;
	}

	/**
	 * The sign binds tighter than ^, so "-2^2" gives 4. "--3" fails because the second '-' reaches
	 * parseAtom.
	 */
	private long parseUnary() throws IllegalArgumentException {
		long l = 0;
		String sign = "";
		if (tokenType == TOKEN_OPERATOR && (token.equals("+") || token.equals("-"))) {
		
			sign = token;
			nextToken();
		}
		l = parseFactor();
		if (sign.equals("-")) {
			l = -l;
		}
		return l;
	}

	/**
	 * Parentheses hold a sum, not an assignment, so "(a=1)" throws at the '='.
	 */
	private long parseFactor() throws IllegalArgumentException {
		long out = 0;
		if (token.equals("(")) {
			nextToken();
			out = parseSum();
			if (!token.equals(")")) {
				throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
			}
			nextToken();
		} else {
			out = parseAtom();
		}
		return out;
	}

	/**
	 * An unknown variable reads as 0. A number token that Long.parseLong rejects, such as "12a" or
	 * a value out of range, is a syntax error.
	 */
	private long parseAtom() throws IllegalArgumentException {
		long out = 0;
		switch (tokenType) {
		case TOKEN_VARIABLE:
			out = lookupVariable(token);
			nextToken();
			break;
		case TOKEN_NUMBER:
			try {
				out = Long.parseLong(token);
			} catch (NumberFormatException npe) {
				throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
			}
			nextToken();
			break;
		default:
			throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
		}
		return out;
	}

	private long lookupVariable(final String search) {
		Long result;
		result = (Long) variables.get(search);
		return result == null ? 0 : result.longValue();
	}

	/**
	 * Only spaces are skipped, so any other character outside the accepted set at a token start
	 * throws. Operators are one character each. Names start with a letter, '_' or '$', numbers
	 * start with a digit, and both run until an operator or space.
	 */
	private void nextToken() {
		token = "";
		tokenType = TOKEN_SYMBOL;
		for (; position < source.length()
				&& source.charAt(position) == ' '; position++)
			;
		if (position == source.length()) {
			token = "\ufffd\ufffd";
			return;
		}
		char ch = source.charAt(position);
		if (isOperator(ch)) {
			token += ch;
			position++;
			tokenType = TOKEN_OPERATOR;
		} else if (ch == '_' || ch == '$'
				|| ch >= 'a' && ch <= 'z' || ch >= 'A'
				&& ch <= 'Z') {
			do {
				token += ch;
				position++;
			} while (position < source.length()
					&& !isOperator(ch = source.charAt(position))
					&& ch != ' ');
			tokenType = TOKEN_VARIABLE;
		} else if (Character.isDigit(ch)) {
			do {
				token += ch;
				position++;
			} while (position < source.length()
					&& !isOperator(ch = source.charAt(position))
					&& ch != ' ');
			tokenType = TOKEN_NUMBER;
		} else {
			throw new IllegalArgumentException(ERRORS[ERR_SYNTAX]);
		}
	}

	private static boolean isOperator(final char c) {
		return "+-*/%^=()".indexOf(c) != -1;
	}
}
