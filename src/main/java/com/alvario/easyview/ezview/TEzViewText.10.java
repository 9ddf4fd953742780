package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.TaskRunner;
import com.alvario.ezlib.WritingMode;

import java.io.Closeable;

public class TEzViewText extends BaseViewer implements Closeable
{
    private final static FileKind TEXT_TYPE = FileKind.TEXT;

    private GestureDetector gestureDetector;
    private FlingTask flingTask;
    private Bitmap backImage;
    private int rowIndex; // 現在の行
    private float viewWidth;
    private float viewHeight;
    private float lineHeight; // 行の高さ
    private float fallbackCharWidth;
    private float baseline;
    private float charWidth;
    private int pageCount;
    private int imageHeight;
    private int marginHeight;
    private int imageCount;
    private int displayMode;
    private float maxColumnHeight;
    private float maxLineLength;
    private boolean vertical;
    private WritingMode writingMode;
    private float pageGap; // ピンチ開始時の指の間隔
    private float currentSpan; // 現在の指の間隔
    private float anchorRatio; // 直前のピンチの傾き
    private boolean linkEnabled;
    private boolean flingStarted; // フリングの開始フラグ
    private boolean dirty;
    private boolean drawing;
    private int scrollOffset;
    private volatile boolean isHitTesting;
    private volatile boolean inComment;
    private TextView textView;
    private boolean autoScroll;
    private MotionEvent lastTouchEvent;
    private String commentKey;
    private String cachedText;
    private TextCallback textCallback;

	// 空白文字か（includeNewlineなら改行も含む）
	private boolean isBlankChar(char c, boolean includeNewline){
		// Blank means space, tab or ideographic space (U+3000); line breaks count only when
		// includeNewline is set.
		if(c==' '||c=='\t'||c=='\u3000') return true;
		if(includeNewline) return c=='\r'||c=='\n';
		return false;
	}
	// 半角英字または改行か
	boolean isAsciiLetterOrNewline(char c){
		if(c>='a'&&c<='z') return true;
		if(c>='A'&&c<='Z') return true;
		return c=='\r'||c=='\n';
	}
	public boolean isSpaceChar(char c){
		if(c==' '||c=='\u3000'||c=='\t') return true;
		return false;
	}
	public int applyCase(int ch, boolean upper){
		if(ch>='a'&&ch<='z'){
			// Only ASCII a-z change; 0x20 is the gap between the ASCII lowercase and uppercase
			// letters, and other values pass through.
			if(upper) ch-=0x20;
		}
		return ch;
	}
	public void setOnViewSize(Marker m){
	}

	private class FlingTask implements Runnable
	{
		BaseViewer.FlingScroller scroller;
		int currX;
		int lastY;

		FlingTask(int velocityX, int velocityY)
		{
			try{
				if(hasImages()) return;
				setState(TouchState.FLING);
				scroller = new BaseViewer.FlingScroller(getContext());
				// Example: 100 lines, 20 per page, lineHeight 30 gives maxY 81*30 = 2430, then
				// 2430 + 3000 = 5430 after the five-page slack; minY is -3000, so the fling can
				// overshoot both ends.
				float maxY = getCount() - getPageLine() + 1;
				maxY = lineHeight * maxY;
				int pageHeight = (int)lineHeight * getPageLine();
				int minX = 0;
				int maxX = 0;
				int minY = -pageHeight * 5;
				maxY = maxY + lineHeight * getPageLine() * 5;
				int startY = (int)(getRow() * lineHeight);
				scroller.fling(
					0,
					startY,
					velocityX, // 慣性移動開始速度(X方向)
					velocityY, // 慣性移動開始速度(Y方向)
					minX, // X座標の最小値
					maxX, // X座標の最大値
					minY, // Y座標の最小値
					(int)maxY	// Y座標の最大値
				);
				currX = 0;
				lastY = startY;
			}catch(Exception ignored){}
		}

		public boolean cancelFling(){
			try{
				if(scroller != null){
					// Read before forceFinished: true is returned only when a fling was still
					// running with a partial row offset, and onDown uses it to mark the touch as
					// used.
					boolean isFinished = isFinished();
					setState(TouchState.NONE);
					scroller.forceFinished(true);
					if(!isFinished && autoScrollStep != 0){
						return true;
					}
				}
			}catch(Exception ignored){}
			return false;
		}

		public boolean isFinished(){
			// Finished means the scroller was released in run(), not merely that its animation
			// ended.
			return (scroller == null);
		}

		@Override
		public void run() {
			try{
				if(scroller.isFinished()){
					scroller = null;
					if(autoScrollStep != 0){
						// 行の途中で止まった場合は近い行に合わせる
						if(autoScrollStep < -lineHeight*2/3){
							rowIndex--;
						}else if(autoScrollStep > lineHeight*1/3){
							rowIndex++;
						}
						if(rowIndex >= getCount()){
							rowIndex = getCount() - 1;
						}
						if(rowIndex < 0){
							rowIndex = 0;
						}
						autoScrollStep = 0;
						canRedraw();
					}
					return;
				}
				if(scroller.computeOffset()){
					int sx = scroller.getCurrentX();
					int sy = scroller.getCurrentY();
					int dy = sy - lastY;
					currX = sx;
					lastY = sy;
					// Example: lineHeight 30 and dy 70 give rows -2 (truncated from -2.33) and
					// offset -(280 % 30) = -10; the leftover drives autoScrollStep for a sub-row
					// smooth position.
					int rows = (int)-(dy / lineHeight);
					if(getScrollSmooth()){
						int offset = (int)-(((dy * 4) % lineHeight));
						if(rows != 0 || offset != 0){
							autoScrollStep = offset;
							movePage(rows);
						}else if(autoScrollStep != 0){
							autoScrollStep = 0;
							cancelFling();
							autoScrollStep = 0;
							canRedraw();
						}
					}else{
						if(rows != 0){
							movePage(rows);
						}
					}
					// Reschedules only while computeOffset reports motion; the next frame after
					// that does the snap.
					postNextFrame(this);
				}
			}catch(Exception ignored){}
		}
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(TaskRunner.isBusy()){
				return super.onDoubleTap(e);
			}
			if(!keepScale){
				if(handleTouchNavigation(e)){
					// Marks the gesture as consumed so later callbacks in the same touch skip
					// their own handling.
					keepScale = true;
					return true;
				}
			}
			return super.onDoubleTap(e);
		}
		// ダブルタップイベントの個別処理
		@Override
		public boolean onDoubleTapEvent(MotionEvent e){
			if(TaskRunner.isBusy()){
				return super.onDoubleTapEvent(e);
			}
			if(!keepScale){
				if(handleTouchNavigation(e)){
					keepScale = true;
					return true;
				}
			}
			return super.onDoubleTapEvent(e);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			linkEnabled = false;
			flingStarted = false;
			if(flingTask != null){
				if(flingTask.cancelFling()) linkEnabled = true;
			}
			if(Build.VERSION.SDK_INT >= 16) { // Api16から
				postInvalidateOnAnimation();
			}
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,float vy) {
			int apiVersion = Build.VERSION.SDK_INT;
			if(isAutoScrolling()) return false;
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			trackerPrimary.setPoints(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			// ページめくりの判定
			if(!keepScale){
				// A horizontal flick of at least 300 px/s turns the page; a flick toward the right
				// goes back unless the layout is right-to-left.
				if(Math.abs(vx) >= 300 && trackerPrimary.isAxis(ScrollAxis.HORZ)){
					PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageTransition());
					if(transition == PageTransition.DRAG_HORZ || ViewerFacade.isHorizontalTurn()){
						boolean direction;
						if(dx < 0){
							direction = false;
						}else{
							direction = true;
						}
						if(isRightToLeft())
							direction = !direction;
						turnPage(direction);
						keepScale = true;
						return true;
					}
				}
			}
			if(vertical){
				if(!keepScale){
					if(Math.abs(vy) >= 200 && trackerPrimary.isAxis(ScrollAxis.VERT)){
						PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageTransition());
						if(transition == PageTransition.DRAG_VERT || ViewerFacade.isVerticalTurn()){
							turnPage(dy < 0 ? false : true);
							keepScale = true;
							return true;
						}
					}
				}
				// In vertical writing, columns scroll sideways, so the fling threshold is on vx.
				if(Math.abs(vx) < 300){
					if(flingTask != null){
						flingTask.cancelFling();
					}
					return false;
				}else if(Math.abs(vx) >= 300 && trackerPrimary.isAxis(ScrollAxis.HORZ)){
					if(ViewerFacade.isHorizontalTurn()){
						if(flingTask != null){
							flingTask.cancelFling();
						}
						if(hasImages()) return true;
						flingStarted = true;
						flingTask = new FlingTask((int)vx, (int)vy);
						postNextFrame(flingTask);
						if(apiVersion >= 16){
							postInvalidateOnAnimation();
							return true;
						}
						return super.onFling(e1, e2, vx, vy);
					}
				}
			}else{
				// In horizontal writing, only a vertical fling of 5000 px/s or more starts
				// inertial scrolling; slower flings cancel any running one.
				if(Math.abs(vy) < 5000){
					if(flingTask != null){
						flingTask.cancelFling();
					}
					return false;
				}else if(Math.abs(vy) >= 5000 && trackerPrimary.isAxis(ScrollAxis.VERT)){
					if(ViewerFacade.isVerticalTurn()){
						if(flingTask != null){
							flingTask.cancelFling();
						}
						if(hasImages()) return true;
						flingStarted = true;
						flingTask = new FlingTask((int)vx, (int)vy);
						postNextFrame(flingTask);
						if(apiVersion >= 16){
							postInvalidateOnAnimation();
							return true;
						}
						return super.onFling(e1, e2, vx, vy);
					}
				}
			}
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			performLongClick();
		}
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		// タップの終了処理
		@Override
		public boolean onSingleTapUp(MotionEvent e){
			if(TaskRunner.isBusy()){
				return super.onSingleTapUp(e);
			}
			if(!keepScale){
				lastTouchEvent = e;
				redrawHighlightedPage();
				if(autoScroll){
					autoScroll = false;
					keepScale = true;
					return true;
				}
				if(handleTouchNavigation(e)){
					keepScale = true;
					return true;
				}
			}
			return super.onSingleTapUp(e);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			return false;
		}
	}

	private class TouchHandler implements View.OnTouchListener{
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent e) {
			try{
				ViewerFacade.recordTouch();
				if(TaskRunner.isBusy()){
					return false;
				}
				// The detector runs before the switch, so its callbacks still see keepScale from
				// the previous gesture until ACTION_DOWN clears it.
				gestureDetector.onTouchEvent(e);
				secondTouchPoint.set(e.getX(), e.getY());
				PageTransition transition = PageTransition.fromValue(ViewerFacade.getPageTransition());
				int count;
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					firstTouchPoint.set(e.getX(), e.getY());
					panOffset.set(e.getX(), e.getY());
					keepScale = false;
					break;
				case MotionEvent.ACTION_MOVE:
					count = e.getPointerCount();
					if(count <= 1){
						if(ViewerFacade.isVerticalTurn() || transition == PageTransition.DRAG_VERT){
							float dx = secondTouchPoint.x - panOffset.x;
							float dy = secondTouchPoint.y - panOffset.y;
							boolean accept;
							float move;
							float total;
							if(vertical){
								float rate = 999;
								if(dy != 0) rate = Math.abs(dy / dx);
								// Vertical writing accepts mostly sideways moves (slope under
								// 0.7); horizontal writing accepts mostly up/down moves (slope
								// over 1.3), and a purely vertical move keeps 999 and is accepted.
								accept = (rate < 0.7f);
								move = panOffset.x - secondTouchPoint.x;
								total = firstTouchPoint.x - secondTouchPoint.x;
								// Right-to-left columns reverse the sideways direction so that
								// dragging follows the column order.
								if(writingMode == WritingMode.VERT_RTL){
									move = -move;
									total = -total;
								}
							}else{
								float rate = 999;
								if(dx != 0) rate = Math.abs(dy / dx);
								accept = (rate > 1.3f);
								move = panOffset.y - secondTouchPoint.y;
								total = firstTouchPoint.y - secondTouchPoint.y;
							}
							if(accept){
								if(hasImages()) return true;
								trackerPrimary.track(secondTouchPoint, firstTouchPoint);
								if(getScrollSmooth()){
									if(Math.abs(move) >= 2 && Math.abs(total) >= 2){
										// Example: textHeight 30, step 0 and total 70 give step
										// -70, rows 2 and remainder -10, so whole rows scroll and
										// the remainder stays as a pixel offset.
										autoScrollStep += (int)-total;
										int rows = -autoScrollStep / (int)getTextHeight();
										autoScrollStep %= (int)getTextHeight();
										// At the top, a non-positive remainder is dropped so the
										// text cannot be pulled below row 0.
										if(getRow() + rows <= 0 && autoScrollStep <= 0){
											autoScrollStep = 0;
										}
										if(getRow() + rows <= 0 && rows < 0){
											autoScrollStep = 0;
											scrollByRows(rows);
											if(Math.abs(rows) >= 2) keepScale = true;
											firstTouchPoint.x = secondTouchPoint.x;
											firstTouchPoint.y = secondTouchPoint.y;
											return true;
										}
										if(getRow() + rows >= (getPageMax() - 1) * getPageLine() && rows > 0){
											autoScrollStep = 0;
											scrollByRows(rows);
											if(Math.abs(rows) >= 2) keepScale = true;
											firstTouchPoint.x = secondTouchPoint.x;
											firstTouchPoint.y = secondTouchPoint.y;
											return true;
										}
										if(getRow() + rows < 0){
											rows = -getRow();
											autoScrollStep = 0;
										}else if(getRow() + rows >= getCount()){
											rows = getCount() - getRow();
											autoScrollStep = 0;
										}
										rowIndex += rows;
										canRedraw();
										if(Math.abs(rows) >= 2) keepScale = true;
										// Rebase the start point so the next move adds only the
										// new distance.
										firstTouchPoint.x = secondTouchPoint.x;
										firstTouchPoint.y = secondTouchPoint.y;
									}
								}else{
									autoScrollStep = 0;
									// Without smooth scrolling, a move past fallbackCharWidth
									// scrolls whole rows, at least one in the drag direction.
									if(trackerPrimary.hasMoved(ScrollAxis.VERT, fallbackCharWidth)){
										int rows = (int)((firstTouchPoint.y - secondTouchPoint.y) / getTextHeight());
										if(rows == 0){
											if((firstTouchPoint.y - secondTouchPoint.y) < 0){
												rows = -1;
											}else{
												rows = 1;
											}
										}
										scrollByRows(rows);
										keepScale = true;
										firstTouchPoint.y = secondTouchPoint.y;
									}
								}
							}
						}
					}else if(count == 2){
						if(hasImages()) return true;
						float x = e.getX(0) - e.getX(1);
						float y = e.getY(0) - e.getY(1);
						currentSpan = (float)Math.sqrt(x * x + y * y);
						// After ACTION_POINTER_UP pageGap is -1, so vec goes negative and the
						// pinch is skipped until a new baseline is set.
						float vec = currentSpan / pageGap;
						if(vec < 0.1f) break;
						float rate;
						if(x != 0){
							rate = Math.abs(y / x);
						}else{
							rate = 0.5f;
						}
						// 傾きが変わった直後は基準の間隔だけ更新する
						if(anchorRatio != 0.5f && anchorRatio < 0.3f && rate >= 0.3f){
							anchorRatio = rate;
							pageGap = currentSpan;
						}else{
							anchorRatio = rate;
							// Steep pinch (slope 0.3 or more) changes line space by 2; flat pinch
							// changes font size by 0.5. Each event steps a fixed amount whatever
							// the ratio, and the baseline moves to the current span.
							if(rate >= 0.3f){
								if(ViewerFacade.isLineSpaceAdjustable()){
									if(vec < 1) setLineSpace(getLineSpace() - 2);
									else if(vec > 1) setLineSpace(getLineSpace() + 2);
									ViewerFacade.saveLineSpace(getLineSpace());
								}
							}else{
								if(ViewerFacade.isFontSizeAdjustable()){
									if(vec < 1) setFontSize(getFontSize() - 0.5f);
									else if(vec > 1) setFontSize(getFontSize() + 0.5f);
									ViewerFacade.saveFontSize(getFontSize());
								}
							}
							keepScale = true;
							pageGap = currentSpan;
						}
					}else if(count >= 3){
						keepScale = true;
						// 3本指で明るさを調整
						if(ViewerFacade.isBrightnessGesture()){
							int value;
							trackerSecondary.track(secondTouchPoint, firstTouchPoint);
							// The threshold is a quarter of the width but at least 100 px; a
							// horizontal three-finger swipe turns manual brightness off.
							value = (int)(viewWidth / 4);
							if(value < 100) value = 100;
							if(trackerSecondary.hasMoved(ScrollAxis.HORZ, value)){
								firstTouchPoint.x = secondTouchPoint.x;
								firstTouchPoint.y = secondTouchPoint.y;
								if(ViewerFacade.isManualBrightness()) ViewerFacade.setManualBrightness(getContext(), false);
								return true;
							}
							value = (int)(viewHeight / 10f);
							if(value < 100) value = 100;
							if(trackerSecondary.hasMoved(ScrollAxis.VERT, value)){
								// Example: viewHeight 2000 gives value 200; a 450 px upward move
								// gives col 2, so brightness rises by 6, clamped to 0..100.
								int col = (int)((firstTouchPoint.y - secondTouchPoint.y) / value);
								firstTouchPoint.x = secondTouchPoint.x;
								firstTouchPoint.y = secondTouchPoint.y;
								if(col != 0){
									col *= 3;
									if(!ViewerFacade.isManualBrightness()) ViewerFacade.setManualBrightness(getContext(), true);
									int brightness = ViewerFacade.getScreenBrightness(getContext());
									brightness += col;
									if(brightness > 100) brightness = 100;
									if(brightness < 0) brightness = 0;
									ViewerFacade.setScreenBrightness(getContext(), brightness);
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN: {
					float x = e.getX(0) - e.getX(1);
					float y = e.getY(0) - e.getY(1);
					pageGap = (float)Math.sqrt(x * x + y * y);
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
					pageGap = -1;
					currentSpan = -1;
					break;
				case MotionEvent.ACTION_UP:
					// Releases with more than two pointers are not handled.
					if(e.getPointerCount() > 2) return false;
					if(linkEnabled){
						keepScale = true;
						linkEnabled = false;
					}
					// A fling still running keeps its offset so FlingTask can snap it; otherwise
					// the partial offset is cleared to realign on a row.
					if(flingStarted){
						if(!keepScale){
							pageGap = -1;
							currentSpan = -1;
							trackerPrimary.track(secondTouchPoint, firstTouchPoint);
							return true;
						}
					}
					if(autoScrollStep != 0){
						autoScrollStep = 0;
						canRedraw();
					}
					return true;
				}
				return true;
			}catch(Exception ignored){
				return false;
			}
		}
	}

	private static class CachedBitmap{
		int page;
		int offset;
		Bitmap bitmap;
	}

	private static class TextRange{
		int start = 0;
		int end = 0;
		TextRange(){}
		TextRange(int start, int end){
			this.start = start;
			this.end = end;
		}
	}

	private static class FloatRect{
		float left = 0;
		float top = 0;
		float right = 0;
		float bottom = 0;
	}

	public interface Marker{
	}
	public interface TextCallback {
		void onTextChanged(String text);
		void onFinished();
	}
}
