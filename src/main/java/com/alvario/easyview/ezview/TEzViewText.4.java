package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.tag.TagParser;
import com.alvario.ezlib.tag.TagType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TEzViewText extends BaseViewer implements Closeable {
	private static final FileKind TEXT_TYPE = FileKind.TEXT;

	private static int BUFFER_SIZE = 1024;

    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();

    private final List<Integer> lineStarts = new ArrayList<>();     // 행 시작 문자열 offset
    private Canvas canvas;

	private Bitmap backImage;
	private int displayMode;
	private int scrollOffset;
	private boolean vertical;   // 수직 표시 여부
	private int rowIndex;
	private int linesPerPage;
	private float lineHeight;
	private TextRange selection;
	private TextView textView;
	private String fontColor;
	private int imageCount;
	private int highlightIndex;

	private final float[] charWidths = new float[65536];    // 각 문자별 width 저장
	private WritingMode defaultMode;
	private boolean autoBreak;
	private String commentKey;

	private final CharBuffer textBuffer = new CharBuffer();	// 본문 문자열
	private int chunkStart;
	private int chunkEnd;
	private float anchorRatio;
	private boolean bold;
	private boolean inComment2;
	private boolean drawing;
	private boolean linkEnabled;
	private boolean dirty2;
	private boolean flingStarted;
	private boolean doublePage;
	private boolean hasSelection;
	private volatile boolean isHitTesting;
	private TextCallback listener;

	/**
	 * 이전 또는 다음 파일 열기
	 *
	 * @param next  true 이면 다음 파일, false 이면 이전 파일
	 */
	public void openAdjacentFile(boolean next) {
		if (next) {
			String continued = ViewerFacade.findContinuedFile(getContext(), getFileName());
			if (continued != null && !continued.isEmpty()) {
				setFileNameOld("");
				setFileName(continued);
			}
		}
		// With policy NONE, nothing more happens beyond switching to a continued file.
		if (ViewerFacade.getNextFilePolicy() != ConfirmPolicy.NONE) {
			boolean askFirst = true;
			if (ViewerFacade.getNextFilePolicy() == ConfirmPolicy.NO_ASK) {
				askFirst = false;
			}
			String fileName = getFileName();
			// A cached adjacent entry wins, so the file reopens at its saved page.
			CacheFileHelper adjacent = getAdjacentFile(next);
			if (adjacent != null) {
				openFileAtPosition(false, adjacent.toString(), adjacent.getPage());
				return;
			}
			if (PathUtil.isSpecialPath(getContext(), getFileName())) {
				ViewerFacade.getNavigator().openAdjacent(getContext(), ViewerFacade.getViewerHost(), getFileName(), next, false);
				return;
			}
			String path;
			if (next) {
				path = ViewerFacade.findNextFile(getContext(), fileName, false);
			} else {
				path = ViewerFacade.findPrevFile(getContext(), fileName, false);
			}
			// An empty path means there is no neighbour, and this tells the user they are at the
			// first or last file.
			if (path.isEmpty()) {
				if (!next) {
					CommonUtils.showMessage(getContext(), com.alvario.easyview.text.R.string.msg_file_open_first);
				} else {
					CommonUtils.showMessage(getContext(), com.alvario.easyview.text.R.string.msg_file_open_last);
				}
				return;
			}
			CacheFileHelper target = CacheFileHelper.parse(path);
			if (target == null) {
				return;
			}
			ViewerFacade.pendingFileName = target.toString();
			// When asking first, the host opens pendingFileName after the user confirms. NO_ASK
			// opens it at once.
			if (askFirst) {
				ViewerFacade.pendingFileName = target.toString();
				sendRootMessage(2012);
			} else {
				openFileAtPage(target.toString(), -1);
			}
		}
	}

	public void startAutoScroll() {
		startAutoScroll(false);
	}

	/**
	 * 화면 폭에 맞춰 줄바꿈 위치를 계산
	 *
	 * @param p  줄바꿈하고자 하는 문자열
	 * @param breaks  화면에 실제 표시되는 줄바꿈 위치가 저장됨
	 */
	public void computeLineBreaks(CharBuffer p, List<Integer> breaks) {
		if(isLoading()) return;

		if(getFileName().isEmpty() || p.length() <= 0) return; // 예외 체크

		try
		{
			clearBitmapCache();

			// 화면에 보여지는 글자행 갯수 계산 여부를 위해..
			getTextInfo();

			CharBuffer src = p; // 처리 대상 문자
			breaks.clear();

			// Clears the per-character width cache. It has 65536 entries, one for every char
			// value.
			Arrays.fill(charWidths, 0);

			float indentSize;
			if(getIndent()) {
				indentSize = getIndentSize();
			} else {
				indentSize = 0;
			}

			// 문자열 변환
			arrangeText(src);

			decodeEntities(src);

			// 내부 색인 첨자용
			int totalLen = src.length();  // 총 글자수

			breaks.add(0);

			float viewMax  = (vertical ? viewMaxHeight : viewMaxWidth);
			// This keeps the width above zero, so the wrap test stays meaningful when the view is
			// not measured yet.
			if(viewMax <= 1) viewMax = 1;
			float viewOrg = indentSize + 0;

			int charIndex;		// 다음 문자 위치

			if (hasImages()) {
				// 이미지 표시 처리
				charIndex = 0;
				breaks.clear();
				// In image mode, each leading IMG tag becomes its own line. Newlines are skipped,
				// and scanning stops at the first other character.
				for (; charIndex < totalLen && charIndex >= 0;) {
					if (src.chars[charIndex] == '\r' || src.chars[charIndex] == '\n') {
						charIndex++;
					} else {
						TagType tagType2 = TagParser.tagTypeAt(src.chars, charIndex);
						if (tagType2 == TagType.IMG) {
							breaks.add(charIndex);
							charIndex += 7;
						} else {
							break;
						}
					}
				}
				// breaks always keeps at least one entry, even when no image tag was found.
				if (breaks.size() == 0) {
					breaks.add(0);
				}
				return;
			}

			int lastLineStart = -1;  // 줄바꿈 시작 offset
			float line_X = viewOrg;
			int compactTagCount = -1;  // 같은 위치에서 줄바꿈이 반복된 횟수
			boolean crChecked = false;
			boolean redefineCR = false;  // '\r' 단독 개행 문서인지 여부
			for (charIndex = 0; charIndex < totalLen && charIndex >= 0; ) {

				TagType tt = TagParser.tagTypeAt(src.chars, charIndex);
				if (tt == TagType.RUBY) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				} else if (tt == TagType.IMG) {
					// 추가된 색인 전달
					charIndex += 8;

					// 한화면당 행 갯수만큼 개행 게시
					for (int i = 0; i < linesPerPage; i++) {
						// An image gets linesPerPage break entries, so it fills a whole page of
						// lines.
						breaks.add(charIndex);
					}
					continue;
				} else if(tt == TagType.CMT_BEG) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				} else if(tt == TagType.CMT_END) {
					// 추가된 색인 전달
					charIndex += 7;
					continue;
				}

				// 공백 삭제
				if (getIndent() && line_X == indentSize && isBlankChar(src.chars[charIndex], false)) {
					charIndex++;
					continue;
				}

				// 글자 폭 계산
				float charCount = measureCharWidth(src.chars[charIndex]);
				if(charCount <= 0) {
					int nextIndex = charIndex + 1;
					// 처음 만나는 '\r' 로 '\r' 단독 개행 여부 판단
					if(!crChecked && src.chars[charIndex] == '\r') {
						if (src.chars[nextIndex] != '\n' && (charIndex < 1 || src.chars[charIndex - 1] != '\n')) {
							redefineCR = true;
						}
						crChecked = true;
					}
					if(redefineCR && src.chars[charIndex] == '\r') {
						src.chars[charIndex] = '\n';
					}
					if (src.chars[charIndex] == '\n')
					{
						charIndex = nextIndex;
						if(isRubyAware()) {
							// 루비 태그 시작 위치로 되돌림
							for (int i = nextIndex; i >= 0 && i >= nextIndex - 7 - 1; i--) {
								if (TagParser.tagTypeAt(src.chars, i) == TagType.RUBY) {
									charIndex = i;
									break;
								}
							}
						}
						breaks.add(charIndex);  // 지시자('\n') 포함해서 전달
						line_X = viewOrg;
						continue;
					}
					charIndex = nextIndex;
					continue;
				}

				// 글자폭 설정
				line_X += charCount;

				// 현재 글자의 폭 더한 것이 기준길이 초과하면 줄바꿈
				if ( line_X > viewMax) {
					if(isRubyAware()) {
						// 루비 태그 시작 위치로 되돌림
						for (int i = charIndex; i >= 0 && i >= charIndex - 7 - 1; i--){
							if(TagParser.tagTypeAt(src.chars, i) == TagType.RUBY) {
								charIndex = i;
								break;
							}
						}
					}
					// 현재 문자 앞에서 줄바꿈
					charIndex = adjustWrapIndex(charIndex - 1);
					// When wrapping lands on the same index again, as with a character wider than
					// the view, this counts the repeats. After more than ten, it gives up so the
					// loop cannot spin forever.
					if(lastLineStart == charIndex) {
						++compactTagCount;
						if(compactTagCount > 10) break;

					} else {
						lastLineStart = charIndex;
						compactTagCount = 1;
					}
					breaks.add(charIndex);
					// Wrapped continuation lines restart at 0 rather than viewOrg, so only lines
					// after a real newline are indented.
					line_X = 0;
					continue;
				}
				charIndex++;
			}
		} catch (OutOfMemoryError | Exception e) {
		} finally {
			// 화면 다시 그리기
			getTextInfo();
		}
	}
	
	public boolean turnPage(boolean next) {
		highlightIndex = -1;

		// 한번에 이동할 페이지 수
		int lines = (doublePage ? 2 : 1);

		int viewPage;

		// 이동할 페이지 구하기
		viewPage = getPage() - lines;
		if(next) {
			viewPage = getPage() + lines;
		}

		// 이전 파일 로딩 처리. 이동 경로가 음수일때
		if(viewPage < 0 && getRow() == 0) {
			// 이전 파일 열기
			openAdjacentFile(false);

		} else if (viewPage < getPageMax()) {
			// 페이지 넘기기
			startPageAnimation(next);
			setPageUpDown(next);
			return true;
		} else {
			// 다음 파일 열기
			openAdjacentFile(true);
		}

		return false;
    }

	public void startAutoScroll(boolean forward) {
		try {
			stopScrolling();

			if(vertical) return;

			if(getAutoScrollType() == AutoScrollUnit.NONE) return;

			// This is the frame delay in milliseconds per pixel of line height. When it is zero or
			// less, the run below stops rescheduling after one step.
			renderState = (int)(autoScrollInterval / lineHeight);
			// 자동 스크롤 수행
			renderCount = 0;

			updateAutoScroll(forward);

			autoScrollState = getAutoScrollType();
			autoScrollStopped = false;
			
			lastUpdateTime = System.currentTimeMillis() + renderCount;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if(autoScrollStopped || getAutoScrollType() == AutoScrollUnit.NONE) {
						return;
					}
					try {
						long mSysTime = System.currentTimeMillis();

						if(mSysTime < lastUpdateTime) {
							// 상태 갱신 큐에 post
							postNextFrame(this);
						} else {
							if(getAutoScrollType() == AutoScrollUnit.PIXEL) {
								// 픽셀별 스크롤의 경우
								autoScrollStep = (autoScrollStep - 4) / 4 * 4;
								if (Math.abs(autoScrollStep) >= (int) lineHeight) {
									autoScrollStep = 0;
									int yPos = rowIndex + 1;
									// Scrolling ends one row before the last.
									if (yPos >= getCount() - 1) {
										sendViewMessage(900097);
										return;
									} else {
										rowIndex = yPos;
										redrawPage();
									}
								} else {
									if(backImage != null) redrawPage();

									invalidateThrottled();
								}
							} else if(getAutoScrollType() == AutoScrollUnit.LINE) {
								autoScrollStep = 0;
								int yPos = rowIndex + 1;
								if (yPos >= getCount() - 1) {
									sendViewMessage(900097);
									return;
								} else {
									rowIndex = yPos;
								}
								sendViewMessage(900101);
							} else if(getAutoScrollType() == AutoScrollUnit.PAGE) {
								autoScrollStep = 0;
								int yPos = getPage() + 1;
								if (yPos >= getPageMax()) {
									sendViewMessage(900097);
									return;
								} else {
									// Page mode jumps the row to the first line of the next page.
									rowIndex = yPos * getPageLine();
								}
								// 페이지 단위 - 페이지 이동으로 처리
								sendViewMessage(900101);
							}

							if(renderState <= 0) return;
							
							lastUpdateTime = mSysTime + renderState;
							// 딜레이 적용
							postNextFrame(this);
						}
					} catch (Exception e) {
					}
				}
			};
			runnable.run();

			sendRootMessage(900096);  // 자동 스크롤 시작됨을 알림
		} catch (Exception e) {
		}
	}

	public int searchForward(int fileStartOffset, char[] keyword, boolean caseInsensitive) {
		if(keyword == null) return -1;
		
		if(fileStartOffset < 0) return -1;

		if(fileStartOffset >= textBuffer.length()) return -1;

		if(keyword.length <= 0) return -1;
		
		int firstChar = applyCase(keyword[0], caseInsensitive);
		
		for(int index = fileStartOffset; index < textBuffer.length(); index++) {
			// Checking the first character first avoids a full comparison at most positions.
			if(applyCase(textBuffer.chars[index], caseInsensitive) - firstChar != 0) continue;
			
			if(compareAt(index, keyword, caseInsensitive) == 0) {
				return index;
			}
		}

		return -1;
	}

	public int searchBackward(int startOffset, char[] keyword, boolean caseInsensitive) {
		if(keyword == null) return -1;

		if(startOffset < 0) return -1;

		if(startOffset >= textBuffer.length()) return -1;

		if(keyword.length <= 0) return -1;

		int targetChar = applyCase(keyword[0], caseInsensitive);

		for(int idx = startOffset; idx > 0; idx--) {
			if(applyCase(textBuffer.chars[idx], caseInsensitive) - targetChar != 0) continue;
			
			if(compareAt(idx, keyword, caseInsensitive) == 0) {
				return idx;
			}
		}

		return -1;
	}
	
	public void resetSearchPosition() {
		// -1 marks that no search range is set.
		chunkStart
		 = -1;
		chunkEnd
		 = -1;
	}

	/**
	 * "&#숫자;" 형식의 문자 참조를 해당 문자로 변환
	 */
	public void decodeEntities(CharBuffer p) {
		// parsed 에 원본을 복사한 뒤 변환 결과를 p 에 다시 채움
		CharBuffer parsed;
		String numStr = "";
		int charNum, idx;
		
		if(p.isEmpty()) return;
		
		// 문자 참조 변환 사용 여부
		if(!getOption().smoothScroll) return;
		
		parsed = new CharBuffer();

		try {
			parsed.copyFrom(p.chars, p.length());
			p.clear();
			int cursor = 0;
			while(cursor < parsed.length()) {
				// A reference is decoded only when at least seven characters remain from the '&'.
				// For "&#65;" at cursor 0, numStart is 2, ';' is found at 4, the length is
				// 4-0-2=2, "65" parses, and 'A' is appended.
				if(cursor < parsed.length() - 6 && parsed.chars[cursor] == '&') {
					int next = cursor + 1;
					if(parsed.chars[next] == '#') {
						int numStart = cursor + 2;
						// The ';' must fall within six characters of the digits, or the text is
						// copied through unchanged.
						idx = parsed.indexOf(numStart, 6, ";", false);
						if(idx > 0) {
							numStr = parsed.substring(numStart, idx - cursor - 2);
							charNum = -1;
							try {
								if(!numStr.isEmpty()) charNum = Integer.parseInt(numStr);
							} catch (Exception e) {
							}
							// If the number is empty or cannot be parsed, the whole reference is
							// dropped instead of copied.
							if(charNum >= 0) {
								p.append((char)charNum);
							}
							cursor = idx + 1;
							continue;
						}
						// Without a ';', up to six characters starting at the '&' are copied as
						// they are.
						idx = cursor;
						while(cursor < idx + 6 && cursor < parsed.length()) {
							p.append(parsed.chars[idx]);
							idx++;
							cursor++;
						}
						cursor = idx;
						continue;
					}
					p.append(parsed.chars[cursor]);
					p.append(parsed.chars[next]);
					cursor = next + 1;
					continue;
				}
				p.append(parsed.chars[cursor]);
				cursor++;
			}
			// On success this return skips the restore below. After an exception, p is refilled
			// from the untouched copy.
			return;
		} catch (Exception e) {
		}
		p.copyFrom(parsed.chars, parsed.length());
		parsed.clear();
	}

	/**
	 * 별도 옵션 체크
	 */
	public boolean hasSpecialOption() {
		if(getOption().pageGap > 0) return true;

		return !getOption().fontName.isEmpty();
	}

	public boolean isReady() { return autoBreak; }

	boolean isAllWordChar(char ch) {
		// Characters in these two ranges always allow a break. Other characters with a zero high
		// byte count as word characters only via isWordChar or as CR/LF. All remaining characters
		// are word characters.
		if(ch >= 0x18f3 && ch <= 0x2d7f) return false;
		if(ch >= 0xfa70 && ch <= 0xff65) return false;
		if(isWordChar(ch)) return true;
		if((ch & 0xff00) == 0) {
			return ch == '\r' || ch == '\n';
		}
		return true;
	}

	public boolean isUpdated()  {
		return inComment2;
	}

	int adjustWrapIndex(int prevIndex) {
		try {
			if(prevIndex < 0) return prevIndex;

			if(prevIndex >= textBuffer.length() - 1) return prevIndex;

			if(getWordWrapType() == WordWrapType.CHAR) return prevIndex;

			if(getWordWrapType() == WordWrapType.ENG_WORD) {
				// The break is never moved back to or before the start of the last recorded line.
				// If no boundary is found, the index stays unchanged.
				int lastIdx = lineStarts.get(lineStarts.size() - 1);
				if(isWordChar(textBuffer.chars[prevIndex])) {
					for(int idx = prevIndex - 1; idx >= 0 && idx > lastIdx; idx--) {
						if(!isWordChar(textBuffer.chars[idx])) {
							prevIndex = idx + 1;
							break;
						}
					}
				}
			} else if(getWordWrapType() == WordWrapType.ALL_WORD) {
				int lastIdx = lineStarts.get(lineStarts.size() - 1);
				if(isAllWordChar(textBuffer.chars[prevIndex])) {
					for(int idx = prevIndex - 1; idx >= 0 && idx > lastIdx; idx--) {
						if(!isAllWordChar(textBuffer.chars[idx])) {
							prevIndex = idx + 1;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return prevIndex;
	}

	public boolean isRubyAware() {
		return getOption().tapToTurn && bold;
	}

	public void clearSelection() {
		if(selection != null) {
			selection = null;
			canRedraw();
		}
	}

	public boolean isRubyOption() {
		return (getOption().tapToTurn);
	}

	public boolean isSpaceChar2(char ch) {
		return CommonUtils.isWideChar(ch);
	}

	public int compareAt(int index, char[] p, boolean ignoreCase) {
		return compareRegion(index, p, -1, ignoreCase);
	}

	public int compareRegion(int index, char[] p, int len, boolean ignoreCase) {
		if(p == null) return -1;

		if(index < 0) return -1;

		if(index >= this.textBuffer.length()) return -1;

		// A negative len compares the whole keyword.
		if(len < 0) len = p.length;
		if(len <= 0) return -1;

		for(int i = 0; i < len; i++) {
			if (index + i >= this.textBuffer.length()) {
				return -1;
			}
			// Returns the difference of the first differing characters. It returns -1 for bad
			// arguments, or when the text ends before the keyword, so -1 can also be a real
			// difference.
			int v = applyCase(this.textBuffer.chars[index + i], ignoreCase) - applyCase(p[i], ignoreCase);
			if (v != 0) return v;
		}
		return 0;
	}

	public boolean redrawPage() {
		return drawPage(false);
	}
}
