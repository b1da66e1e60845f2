/*
 * Renders and runs a complete Sudoku game on a single custom View. It generates a solved board by
 * randomized backtracking, blanks cells while the puzzle keeps one solution, and then handles
 * player input, notes, undo, pause, lives and best times. On every frame onDraw lays out the board
 * from the view size and redraws the header, board, buttons, number pad and overlays. Those
 * drawing passes also store the hit rectangles that handleGameTouch tests, so touches rely on a
 * prior draw and on the draw order inside drawGameScreen. Game state lives in parallel 9×9 arrays
 * (grid, solution, fixed, wrong, notes) that moves, snapshots and completion checks read together.
 * The host supplies callbacks for settings and for returning to the start screen, and calls
 * releaseResources when the view is discarded.
 */
package de.bradanex.sudokuapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlin.random.Random

/**
 * The callbacks are invoked only from touch handling: openSettings from the gear icon, and
 * backToStart from the game-over dialog button and the new-game button, which both clear the
 * selection first.
 */
class SudokuGameView(
    context: Context,
    private val openSettings: () -> Unit,
    private val backToStart: () -> Unit
) : View(context) {

    /**
     * One shared Paint is reconfigured by each drawing helper, so helpers set the style, color,
     * size, alignment and typeface they rely on; drawSparkle is the exception and uses whatever
     * its caller set.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Main-looper handler that drives the once-per-second timer redraw; releaseResources removes
     * every callback posted to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Best times per difficulty are stored here as Int seconds, and a missing key is read back as
     * -1, meaning no record.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val appBg = Color.rgb(246, 246, 246)
    private val darkText = Color.rgb(35, 35, 35)
    private val midText = Color.rgb(90, 90, 90)
    private val lightText = Color.rgb(150, 150, 150)
    private val gridLine = Color.rgb(96, 96, 96)
    private val buttonGray = Color.rgb(140, 140, 140)
    private val errorColor = Color.rgb(210, 40, 40)

    var accentIndex = 0
        set(value) {
            // Clamped into ACCENT_COLORS' index range so the accent getter can always index
            // safely; any change redraws with the new color.
            field = value.coerceIn(0, ACCENT_COLORS.lastIndex)
            invalidate()
        }
    private val accent: Int
        get() = ACCENT_COLORS[accentIndex]

    /**
     * Read on every playSound call, so toggling it takes effect for the next sound without
     * reloading anything.
     */
    var soundEnabled = true
    /**
     * Set by startNewGame; it picks the best-time key and the header label, and restartCurrentGame
     * reuses it.
     */
    private var currentDifficulty = Difficulty.MEDIUM

    /**
     * A value of -1 in either field means no cell is selected; input and highlighting check for
     * 0..8 before using them.
     */
    private var selectedRow = -1
    private var selectedCol = -1

    /**
     * Board geometry in pixels, recomputed on each draw and reused by touch handling to map taps
     * to cells.
     */
    private var boardLeft = 0f
    private var boardTop = 0f
    private var boardSize = 0f
    private var cellSize = 0f

    /**
     * Set on each draw when the view is shorter than 720 dp; the drawing helpers use it to choose
     * tighter spacing and smaller text.
     */
    private var compactGameLayout = false
    /**
     * gameOver blocks most input and shows the result overlay; gameWon chooses between the solved
     * message and the out-of-lives message.
     */
    private var gameOver = false
    private var gameWon = false

    /**
     * Elapsed time is derived rather than counted: the current time (or the pause start while
     * paused) minus startMillis minus the total paused time.
     */
    private var startMillis = System.currentTimeMillis()
    private var isPaused = false
    /**
     * Start of the current pause in milliseconds; zero when not paused.
     */
    private var pauseStartedMillis = 0L
    /**
     * Sum of all finished pauses in milliseconds, subtracted when the clock is computed.
     */
    private var pausedElapsedMillis = 0L
    /**
     * Elapsed seconds frozen at the end of the game, so the header and the overlay stop advancing.
     */
    private var gameEndElapsedSeconds = 0

    /**
     * Tap counter and last-tap time for the five-tap finish on the difficulty label.
     */
    private var devFinishTapCount = 0
    private var devFinishLastTapMillis = 0L

    /**
     * Counts wrong entries; reaching maxMistakes ends the game as lost.
     */
    private var mistakes = 0
    var maxMistakes = DEFAULT_MAX_MISTAKES
        set(value) {
            // Clamped to MIN_MAX_MISTAKES..MAX_MAX_MISTAKES; the redraw refreshes the heart
            // display.
            field = value.coerceIn(MIN_MAX_MISTAKES, MAX_MAX_MISTAKES)
            invalidate()
        }

    var assistLevel = DEFAULT_ASSIST_LEVEL
        set(value) {
            // Level 0 highlights only the selected cell, level 1 also the cells holding the
            // selected value, and level 2 additionally the selected row and column.
            field = value.coerceIn(0, 2)
            invalidate()
        }

    var customPrefilled = DEFAULT_CUSTOM_PREFILLED
        set(value) {
            // Clamped value passed to difficultyHoles. It is read only when a new puzzle is
            // blanked.
            field = value.coerceIn(MIN_CUSTOM_PREFILLED, MAX_CUSTOM_PREFILLED)
            invalidate()
        }

    /**
     * When on, puzzles are blanked without the uniqueness check. Each entry is then judged by
     * whether the board can still be solved with it, and the found fill replaces solution.
     */
    var flexibleSolutionMode = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * While on, number taps toggle pencil marks in empty cells instead of entering values;
     * startNewGame turns it off.
     */
    private var notesMode = false

    /**
     * What the board shows now, including player entries and wrong values; 0 marks an empty cell.
     */
    private var grid = Array(9) { IntArray(9) }
    /**
     * Givens of the current puzzle; used during generation and to derive fixed.
     */
    private var puzzle = Array(9) { IntArray(9) }
    /**
     * Reference fill that entries, remaining counts and completion checks compare against;
     * flexible mode and undo can replace it.
     */
    private var solution = Array(9) { IntArray(9) }
    /**
     * True for given cells, which enterNumber and delete refuse to change.
     */
    private var fixed = Array(9) { BooleanArray(9) }
    /**
     * True where the player entered a value judged incorrect; the value stays in grid until it is
     * cleared or undone.
     */
    private var wrong = Array(9) { BooleanArray(9) }
    /**
     * Pencil marks per cell, indexed by digit 1..9; slot 0 is unused, which is why each array has
     * size 10.
     */
    private var notes = Array(9) { Array(9) { BooleanArray(10) } }

    /**
     * Everything undo restores: the boards, the mistake count and the end-of-game fields. Timer,
     * pause, selection, fixed cells and notes mode are not stored, so undo leaves them as they
     * are.
     */
    private data class GameSnapshot(
        val grid: Array<IntArray>,
        val solution: Array<IntArray>,
        val wrong: Array<BooleanArray>,
        val notes: Array<Array<BooleanArray>>,
        val mistakes: Int,
        val gameOver: Boolean,
        val gameWon: Boolean,
        val gameEndElapsedSeconds: Int
    )

    /**
     * A snapshot is pushed before each change and popped by undo; pushUndoSnapshot keeps at most
     * the 50 newest.
     */
    private val undoStack = ArrayDeque<GameSnapshot>()

    /**
     * Created by setupSounds from init. The four IDs come from SoundPool.load, and playSound skips
     * an ID of 0.
     */
    private lateinit var soundPool: SoundPool
    private var soundCorrect = 0
    private var soundError = 0
    private var soundComplete = 0
    private var soundSolved = 0

    /**
     * Hit areas are rebuilt on each draw and tested in handleGameTouch. They are empty until the
     * first draw, and an empty RectF contains no point, so earlier taps hit nothing.
     */
    private var undoRect = RectF()
    private var deleteRect = RectF()
    private var notesRect = RectF()
    private var autoCompleteRect = RectF()
    private var newGameRect = RectF()
    /**
     * Index i holds the tap area for digit i + 1.
     */
    private val numberRects = Array(9) { RectF() }
    private var gameGearRect = RectF()
    private var timerRect = RectF()
    private var devFinishRect = RectF()
    /**
     * Checked only while gameOver is set, so it uses the position from the last drawn dialog.
     */
    private var gameOverDialogRect = RectF()
    private var gameOverActionRect = RectF()

    /**
     * Redraws once per second so the header clock advances; it reschedules itself until
     * releaseResources removes it.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            invalidate()
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * The view takes focus, sounds start loading, and the timer loop starts as soon as the view
     * exists.
     */
    init {
        isFocusable = true
        setupSounds()
        mainHandler.post(timerTick)
    }

    /**
     * Removing every handler callback stops the timer loop. The SoundPool is released only if it
     * was created.
     */
    fun releaseResources() {
        mainHandler.removeCallbacksAndMessages(null)
        if (::soundPool.isInitialized) {
            soundPool.release()
        }
    }

    /**
     * Clears to the app background, then draws all game elements over it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(appBg)
        drawGameScreen(canvas)
    }

    /**
     * Layout is recomputed every frame from the current size. Call order matters: drawNumberPad
     * positions itself from deleteRect, which drawActionButtons sets, and drawNewGameButton
     * positions itself from numberRects, which drawNumberPad sets. Overlays are drawn last so they
     * cover everything.
     */
    private fun drawGameScreen(canvas: Canvas) {
        val screenWidth = width.toFloat()
        val screenHeight = height.toFloat()
        // Height in dp decides the layout: a 640 dp tall screen is compact, a 915 dp one is not.
        compactGameLayout = screenHeight / resources.displayMetrics.density < 720f

        val horizontalPadding = dp(16f)
        val topSpacing = dp(if (compactGameLayout) 18f else 34f)
        val headerHeight = dp(if (compactGameLayout) 66f else 86f)
        boardTop = topSpacing + headerHeight
        // Compact layout leaves 230 dp below the board for controls but gives the board at least
        // 250 dp. Example at 360×640 dp: 640 − (18 + 66) − 230 = 326 dp. Otherwise the limit is
        // 53% of the height, e.g. 915 dp → 484.95 dp.
        val availableHeightForBoard = if (compactGameLayout) {
            val bottomSpaceNeeded = dp(230f)
            (screenHeight - boardTop - bottomSpaceNeeded).coerceAtLeast(dp(250f))
        } else {
            screenHeight * 0.53f
        }
        // The board is square and limited by both width and height. Continuing at 360×640 dp:
        // min(360 − 32, 326) = 326 dp, centered horizontally, with cells of 326 / 9 ≈ 36.2 dp.
        boardSize = min(screenWidth - horizontalPadding * 2, availableHeightForBoard)
        boardLeft = (screenWidth - boardSize) / 2f
        cellSize = boardSize / 9f

        drawGameHeader(canvas)
        drawBoard(canvas)
        drawActionButtons(canvas)
        drawNumberPad(canvas)
        drawNewGameButton(canvas)
        drawFooter(canvas)

        // finishGame clears isPaused, so the game-over overlay is not drawn on top of a pause
        // panel.
        if (isPaused) drawPauseOverlay(canvas)
        if (gameOver) drawGameOverOverlay(canvas)
    }

    /**
     * The title and border use the accent for a win and the error color for a loss. The dialog
     * shows the frozen time or the no-lives text, then the stored best time of each difficulty,
     * and records gameOverActionRect for handleGameTouch.
     */
    private fun drawGameOverOverlay(canvas: Canvas) {
        drawModalBackdrop(canvas)
        val title = if (gameWon) t("game_solved") else t("game_finished")
        val message = if (gameWon) {
            t("time_label") + " " + formatSeconds(getElapsedSeconds())
        } else {
            t("no_lives")
        }
        val dialogW = width - dp(40f)
        val dialogH = dp(340f)
        val left = (width - dialogW) / 2f
        // Centered vertically, then moved 18 dp up.
        val top = (height - dialogH) / 2f - dp(18f)
        gameOverDialogRect = RectF(left, top, left + dialogW, top + dialogH)

        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRoundRect(gameOverDialogRect, dp(22f), dp(22f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = if (gameWon) accent else errorColor
        canvas.drawRoundRect(gameOverDialogRect, dp(22f), dp(22f), paint)
        paint.style = Paint.Style.FILL

        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(24f)
        paint.color = if (gameWon) accent else errorColor
        canvas.drawText(title, gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(44f), paint)

        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = sp(15f)
        paint.color = midText
        canvas.drawText(message, gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(76f), paint)

        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(16f)
        paint.color = darkText
        canvas.drawText(t("best_times"), gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(116f), paint)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = sp(15f)
        paint.color = midText
        canvas.drawText(t("best_easy") + " " + getBestTimeText(Difficulty.EASY), gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(148f), paint)
        canvas.drawText(t("best_medium") + " " + getBestTimeText(Difficulty.MEDIUM), gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(176f), paint)
        canvas.drawText(t("best_hard") + " " + getBestTimeText(Difficulty.HARD), gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(204f), paint)
        canvas.drawText(t("best_custom") + " " + getBestTimeText(Difficulty.CUSTOM), gameOverDialogRect.centerX(), gameOverDialogRect.top + dp(232f), paint)

        // The button spans the dialog width minus 24 dp margins and sits 20 dp above the bottom
        // edge, 52 dp tall.
        gameOverActionRect = RectF(gameOverDialogRect.left + dp(24f), gameOverDialogRect.bottom - dp(72f), gameOverDialogRect.right - dp(24f), gameOverDialogRect.bottom - dp(20f))
        paint.style = Paint.Style.FILL
        paint.color = accent
        canvas.drawRoundRect(gameOverActionRect, dp(26f), dp(26f), paint)
        paint.color = Color.WHITE
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(18f)
        drawCenteredText(canvas, t("to_selection"), gameOverActionRect)
    }

    /**
     * The panel is placed around the vertical center. Any tap resumes the game, because
     * handleGameTouch toggles pause on every tap while paused.
     */
    private fun drawPauseOverlay(canvas: Canvas) {
        drawModalBackdrop(canvas)

        val panel = RectF(
            dp(36f),
            height / 2f - dp(96f),
            width - dp(36f),
            height / 2f + dp(52f)
        )
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRoundRect(panel, dp(22f), dp(22f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = accent
        canvas.drawRoundRect(panel, dp(22f), dp(22f), paint)
        paint.style = Paint.Style.FILL

        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(26f)
        paint.color = accent
        canvas.drawText(t("pause"), panel.centerX(), panel.centerY() - dp(8f), paint)

        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = sp(15f)
        paint.color = midText
        canvas.drawText(t("tap_to_continue"), panel.centerX(), panel.centerY() + dp(24f), paint)
    }

    /**
     * Header row with the difficulty label on the left, the clock in the center, and the remaining
     * lives and gear icon on the right; each part also records its tap area.
     */
    private fun drawGameHeader(canvas: Canvas) {
        val topY = dp(if (compactGameLayout) 62f else 84f)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(if (compactGameLayout) 21f else 23f)
        paint.color = midText
        paint.textAlign = Paint.Align.LEFT
        val difficultyText = difficultyLabel(currentDifficulty)
        canvas.drawText(difficultyText, dp(28f), topY, paint)

        // Tippfläche der Schwierigkeitsanzeige für den Entwickler-Testabschluss
        val difficultyWidth = paint.measureText(difficultyText)
        // The area runs from 16 dp to 18 dp past the end of the label, and from 38 dp above to 14
        // dp below the baseline, so it is larger than the text itself.
        devFinishRect = RectF(
            dp(16f),
            topY - dp(38f),
            dp(28f) + difficultyWidth + dp(18f),
            topY + dp(14f)
        )

        // Shows the live or frozen time. Its tap area, used for pause, is the measured text width
        // plus 14 dp on each side.
        val timeText = formatSeconds(getElapsedSeconds())
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(timeText, width / 2f, topY, paint)
        val timeWidth = paint.measureText(timeText)
        val timerHorizontalPadding = dp(28f)
        timerRect = RectF(
            width / 2f - timeWidth / 2f - timerHorizontalPadding / 2f,
            topY - dp(32f),
            width / 2f + timeWidth / 2f + timerHorizontalPadding / 2f,
            topY + dp(10f)
        )

        // Hearts are placed from the right edge: 74 dp are reserved for the margin and the gear,
        // and the text ends there.
        val hearts = buildHeartsText()
        paint.textAlign = Paint.Align.LEFT
        paint.color = errorColor
        val heartsWidth = paint.measureText(hearts)
        val rightSideWidth = dp(28f) + dp(34f) + dp(12f)
        val heartsX = width - rightSideWidth - heartsWidth
        canvas.drawText(hearts, heartsX, topY, paint)

        // Gear tap area is a 32 dp square starting 10 dp to the right of the hearts.
        gameGearRect = RectF(
            heartsX + heartsWidth + dp(10f),
            topY - dp(30f),
            heartsX + heartsWidth + dp(42f),
            topY + dp(2f)
        )
        paint.color = buttonGray
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = sp(28f)
        canvas.drawText("⚙", gameGearRect.centerX(), gameGearRect.bottom - dp(2f), paint)
    }

    /**
     * Up to three lives are shown as three symbols, filled for lives left and hollow for lives
     * lost; more than three collapse into one heart and a number. Example: maxMistakes 3 and
     * mistakes 1 give two filled and one hollow; maxMistakes 5 and mistakes 0 give a heart and 5.
     */
    private fun buildHeartsText(): String {
        // coerceAtLeast prevents a negative count if mistakes exceed a lowered maxMistakes.
        val left = (maxMistakes - mistakes).coerceAtLeast(0)
        val maxView = 3
        if (left > maxView) return "♥ $left"
        val sb = StringBuilder()
        for (i in 0 until maxView) {
            sb.append(if (i < left) "♥" else "♡")
            if (i < maxView - 1) sb.append(" ")
        }
        return sb.toString()
    }

    /**
     * Draws back to front: the white board, then highlights, then digits or notes, then grid lines
     * on top so the highlights do not cover them.
     */
    private fun drawBoard(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRect(boardLeft, boardTop, boardLeft + boardSize, boardTop + boardSize, paint)

        // Highlight layers go from lightest to strongest. The selected cell is painted last, so it
        // stays distinct within its row, column and matching digits.
        if (selectedRow >= 0 && selectedCol >= 0) {
            val rowColColor = mixWithWhite(accent, 0.88f)
            val selectedNumberColor = mixWithWhite(accent, 0.76f)
            val selectedCellColor = mixWithWhite(accent, 0.68f)
            val selectedValue = grid[selectedRow][selectedCol]

            // Assist level 2 adds the row and column bands.
            if (assistLevel >= 2) {
                paint.color = rowColColor
                canvas.drawRect(boardLeft, boardTop + selectedRow * cellSize, boardLeft + boardSize, boardTop + (selectedRow + 1) * cellSize, paint)
                canvas.drawRect(boardLeft + selectedCol * cellSize, boardTop, boardLeft + (selectedCol + 1) * cellSize, boardTop + boardSize, paint)
            }

            // Level 1 and above marks every cell holding the same value, wrong entries included;
            // an empty selected cell adds no extra highlight.
            if (assistLevel >= 1 && selectedValue != 0) {
                paint.color = selectedNumberColor
                for (row in 0 until 9) {
                    for (col in 0 until 9) {
                        if (grid[row][col] == selectedValue) {
                            canvas.drawRect(col * cellSize + boardLeft, row * cellSize + boardTop, (col + 1) * cellSize + boardLeft, (row + 1) * cellSize + boardTop, paint)
                        }
                    }
                }
            }

            paint.color = selectedCellColor
            canvas.drawRect(boardLeft + selectedCol * cellSize, boardTop + selectedRow * cellSize, boardLeft + (selectedCol + 1) * cellSize, boardTop + (selectedRow + 1) * cellSize, paint)
        }

        val numberTextSize = sp(27f)
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = numberTextSize
        val fm = paint.fontMetrics
        // Shifts the baseline so the digit is vertically centered on the cell center.
        val baselineOffset = -(fm.ascent + fm.descent) / 2f
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                val value = grid[row][col]
                if (value != 0) {
                    // Paint settings are reapplied for each cell because drawCellNotes changes the
                    // text size and color in between.
                    paint.textAlign = Paint.Align.CENTER
                    paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    paint.textSize = numberTextSize
                    // Color priority: wrong entries in red, givens in black, correct player
                    // entries in the accent color.
                    paint.color = if (wrong[row][col]) errorColor else if (fixed[row][col]) Color.BLACK else accent
                    val cx = boardLeft + col * cellSize + cellSize / 2f
                    val cy = boardTop + row * cellSize + cellSize / 2f + baselineOffset
                    canvas.drawText(value.toString(), cx, cy, paint)
                } else if (hasNotes(row, col)) {
                    drawCellNotes(canvas, row, col)
                }
            }
        }

        paint.style = Paint.Style.STROKE
        // Ten lines in each direction; every third one is 3 dp thick to outline the 3×3 boxes.
        for (i in 0..9) {
            paint.strokeWidth = dp(if (i % 3 == 0) 3f else 1f)
            paint.color = gridLine
            val x = boardLeft + i * cellSize
            val y = boardTop + i * cellSize
            canvas.drawLine(x, boardTop, x, boardTop + boardSize, paint)
            canvas.drawLine(boardLeft, y, boardLeft + boardSize, y, paint)
        }
        paint.style = Paint.Style.FILL
    }

    /**
     * Lays out four equal buttons below the board and draws each one in its current enabled state.
     */
    private fun drawActionButtons(canvas: Canvas) {
        val top = boardTop + boardSize + (if (compactGameLayout) dp(14f) else dp(24f))
        val startX = dp(24f)
        val spacing = dp(if (compactGameLayout) 8f else 10f)
        // Four buttons share the width left after 24 dp margins and three gaps. At 360 dp wide,
        // outside compact layout: (360 − 48 − 30) / 4 = 70.5 dp each.
        val buttonHeight = dp(if (compactGameLayout) 54f else 62f)
        val labelGap = dp(if (compactGameLayout) 18f else 22f)
        val buttonWidth = (width - startX * 2 - spacing * 3) / 4f
        undoRect = RectF(startX, top, startX + buttonWidth, top + buttonHeight)
        deleteRect = RectF(undoRect.right + spacing, top, undoRect.right + spacing + buttonWidth, top + buttonHeight)
        notesRect = RectF(deleteRect.right + spacing, top, deleteRect.right + spacing + buttonWidth, top + buttonHeight)
        autoCompleteRect = RectF(notesRect.right + spacing, top, notesRect.right + spacing + buttonWidth, top + buttonHeight)

        // Enabled states are recomputed on every draw: undo from the stack, and the others from
        // the same predicates their tap handlers check.
        drawActionButton(canvas, undoRect, t("undo_button"), !undoStack.isEmpty(), false, labelGap) { rect -> drawUndoIcon(canvas, rect, !undoStack.isEmpty()) }
        drawActionButton(canvas, deleteRect, t("delete_cell"), canClearSelectedCell(), false, labelGap) { rect -> drawEraserIcon(canvas, rect, canClearSelectedCell()) }
        drawActionButton(canvas, notesRect, t("notes_button"), canUseNotesMode(), notesMode, labelGap) { rect -> drawNotesIcon(canvas, rect, canUseNotesMode(), notesMode) }
        drawActionButton(canvas, autoCompleteRect, t("auto_button"), canAutoComplete(), false, labelGap) { rect -> drawAutoFillIcon(canvas, rect, canAutoComplete()) }
    }

    /**
     * Border and label are accent when active, dark when enabled and light gray when disabled. The
     * active state also gets a 2 dp border and a small badge in the top-right corner. The icon
     * callback runs between the frame and the label.
     */
    private fun drawActionButton(canvas: Canvas, rect: RectF, label: String, enabled: Boolean, active: Boolean, labelGap: Float, iconDraw: (RectF) -> Unit) {
        val borderColor = when {
            active -> accent
            enabled -> Color.rgb(210, 210, 210)
            else -> Color.rgb(225, 225, 225)
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRoundRect(rect, dp(16f), dp(16f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (active) dp(2f) else dp(1f)
        paint.color = borderColor
        canvas.drawRoundRect(rect, dp(16f), dp(16f), paint)
        paint.style = Paint.Style.FILL

        iconDraw(rect)

        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(if (compactGameLayout) 11f else 12f)
        paint.color = when {
            active -> accent
            enabled -> darkText
            else -> Color.rgb(165, 165, 165)
        }
        canvas.drawText(label, rect.centerX(), rect.bottom + labelGap, paint)

        if (active) {
            val badge = RectF(rect.right - dp(33f), rect.top + dp(5f), rect.right - dp(5f), rect.top + dp(21f))
            paint.color = accent
            canvas.drawRoundRect(badge, dp(8f), dp(8f), paint)
            paint.color = Color.WHITE
            paint.textSize = sp(9f)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = Paint.Align.CENTER
            drawCenteredText(canvas, "AN", badge)
        }
    }

    /**
     * The active and enabled cases both return the accent, so only the disabled state changes the
     * icon color.
     */
    private fun actionIconColor(enabled: Boolean, active: Boolean = false): Int = when {
        active -> accent
        enabled -> accent
        else -> Color.rgb(165, 165, 165)
    }

    /**
     * Open arc of 250° starting at 140°, with two strokes forming an arrowhead at its left end.
     * The stroke cap is reset to BUTT afterwards for later drawing.
     */
    private fun drawUndoIcon(canvas: Canvas, rect: RectF, enabled: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = dp(2.6f)
        paint.color = actionIconColor(enabled)
        val cx = rect.centerX()
        val cy = rect.centerY() - dp(2f)
        val radius = dp(14f)
        val arc = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(arc, 140f, 250f, false, paint)
        canvas.drawLine(cx - radius - dp(1f), cy - dp(6f), cx - radius + dp(9f), cy - dp(15f), paint)
        canvas.drawLine(cx - radius - dp(1f), cy - dp(6f), cx - radius + dp(9f), cy + dp(1f), paint)
        paint.strokeCap = Paint.Cap.BUTT
        paint.style = Paint.Style.FILL
    }

    /**
     * Rotated rounded rectangle with a divider, plus two short strokes along its base; save and
     * restore limit the −38° rotation to the body.
     */
    private fun drawEraserIcon(canvas: Canvas, rect: RectF, enabled: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = dp(2.5f)
        paint.color = actionIconColor(enabled)
        val cx = rect.centerX()
        val cy = rect.centerY()
        val width = dp(26f)
        val height = dp(21f)
        val body = RectF(cx - dp(16f), cy - dp(13f), cx - dp(16f) + width, cy - dp(13f) + height)
        canvas.save()
        canvas.rotate(-38f, body.centerX(), body.centerY())
        canvas.drawRoundRect(body, dp(4f), dp(4f), paint)
        canvas.drawLine(body.centerX(), body.top, body.centerX(), body.bottom, paint)
        canvas.restore()
        canvas.drawLine(cx + dp(7f), cy + dp(15f), cx + dp(20f), cy + dp(15f), paint)
        canvas.drawLine(cx + dp(22f), cy + dp(15f), cx + dp(25f), cy + dp(15f), paint)
        paint.strokeCap = Paint.Cap.BUTT
        paint.style = Paint.Style.FILL
    }

    /**
     * Small 2×2 grid with two digits, and a pencil of three strokes to its right.
     */
    private fun drawNotesIcon(canvas: Canvas, rect: RectF, enabled: Boolean, active: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = dp(2.2f)
        paint.color = actionIconColor(enabled, active)
        val left = rect.centerX() - dp(18f)
        val top = rect.centerY() - dp(12f)
        val size = dp(22f)
        val grid = RectF(left, top, left + size, top + size)
        canvas.drawRect(grid, paint)
        canvas.drawLine(grid.left + size / 2f, grid.top, grid.left + size / 2f, grid.bottom, paint)
        canvas.drawLine(grid.left, grid.top + size / 2f, grid.right, grid.top + size / 2f, paint)
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(8f)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("1", grid.left + size * 0.25f, grid.top + size * 0.35f, paint)
        canvas.drawText("7", grid.left + size * 0.25f, grid.top + size * 0.85f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2.6f)
        val px = rect.centerX() + dp(10f)
        val py = rect.centerY() - dp(4f)
        canvas.drawLine(px - dp(2f), py + dp(15f), px + dp(17f), py - dp(4f), paint)
        canvas.drawLine(px + dp(17f), py - dp(4f), px + dp(22f), py + dp(1f), paint)
        canvas.drawLine(px + dp(22f), py + dp(1f), px + dp(3f), py + dp(20f), paint)
        paint.strokeCap = Paint.Cap.BUTT
        paint.style = Paint.Style.FILL
    }

    /**
     * Larger grid with three digits, a wand and two sparkles; drawSparkle uses the stroke width
     * set just before it.
     */
    private fun drawAutoFillIcon(canvas: Canvas, rect: RectF, enabled: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = dp(2.2f)
        paint.color = actionIconColor(enabled)
        val left = rect.centerX() - dp(23f)
        val top = rect.centerY() - dp(15f)
        val size = dp(28f)
        val grid = RectF(left, top, left + size, top + size)
        canvas.drawRect(grid, paint)
        canvas.drawLine(grid.left + size / 2f, grid.top, grid.left + size / 2f, grid.bottom, paint)
        canvas.drawLine(grid.left, grid.top + size / 2f, grid.right, grid.top + size / 2f, paint)
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(10f)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("5", grid.left + size * 0.25f, grid.top + size * 0.36f, paint)
        canvas.drawText("3", grid.left + size * 0.75f, grid.top + size * 0.36f, paint)
        canvas.drawText("7", grid.left + size * 0.25f, grid.top + size * 0.86f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2.6f)
        val wx = rect.centerX() + dp(11f)
        val wy = rect.centerY() + dp(9f)
        canvas.drawLine(wx - dp(8f), wy + dp(9f), wx + dp(13f), wy - dp(12f), paint)
        canvas.drawLine(wx + dp(13f), wy - dp(12f), wx + dp(18f), wy - dp(7f), paint)
        canvas.drawLine(wx + dp(18f), wy - dp(7f), wx - dp(3f), wy + dp(14f), paint)
        paint.strokeWidth = dp(1.8f)
        drawSparkle(canvas, rect.centerX() + dp(23f), rect.centerY() - dp(15f), dp(5f))
        drawSparkle(canvas, rect.centerX() + dp(16f), rect.centerY() - dp(25f), dp(3.5f))
        paint.strokeCap = Paint.Cap.BUTT
        paint.style = Paint.Style.FILL
    }

    /**
     * A plus sign whose arms reach size in each direction, drawn with the caller's paint state.
     */
    private fun drawSparkle(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        canvas.drawLine(cx - size, cy, cx + size, cy, paint)
        canvas.drawLine(cx, cy - size, cx, cy + size, paint)
    }

    /**
     * Nine digit columns share the width between 28 dp margins. Each shows its digit and, below
     * it, how many cells still need that digit.
     */
    private fun drawNumberPad(canvas: Canvas) {
        val top = deleteRect.bottom + dp(if (compactGameLayout) 54f else 66f)
        val availableWidth = width - dp(56f)
        val buttonWidth = availableWidth / 9f
        val numberTextOffset = if (compactGameLayout) dp(28f) else dp(32f)
        val numberButtonHeight = dp(if (compactGameLayout) 36f else 42f)
        val remainingOffset = if (compactGameLayout) dp(23f) else dp(28f)

        for (i in 0 until 9) {
            val cx = dp(28f) + i * buttonWidth + buttonWidth / 2f
            // The tap area reaches above the baseline to cover the glyph and below it to include
            // the count. Example, non-compact layout: from top − 32 dp to top + 42 dp.
            numberRects[i] = RectF(cx - buttonWidth / 2f, top - numberTextOffset, cx + buttonWidth / 2f, top + numberButtonHeight)
            val number = i + 1
            val remaining = remainingCount(number)
            // A digit with no remaining cells is drawn faded, both the digit and its count.
            val isSolved = remaining == 0
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textSize = sp(if (compactGameLayout) 25f else 29f)
            paint.color = if (isSolved) mixWithWhite(accent, 0.72f) else accent
            canvas.drawText(number.toString(), cx, top, paint)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            paint.textSize = sp(if (compactGameLayout) 12f else 14f)
            paint.color = if (isSolved) Color.rgb(190, 190, 190) else Color.rgb(120, 120, 120)
            canvas.drawText(remaining.toString(), cx, top + remainingOffset, paint)
        }
    }

    /**
     * Placed below numberRects[0], so it has to be drawn after the number pad in the same frame.
     */
    private fun drawNewGameButton(canvas: Canvas) {
        val top = if (compactGameLayout) numberRects[0].bottom + dp(8f) else numberRects[0].bottom + dp(20f)
        val height = dp(if (compactGameLayout) 54f else 68f)
        newGameRect = RectF(dp(28f), top, width - dp(28f), top + height)
        paint.color = accent
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(newGameRect, dp(34f), dp(34f), paint)
        paint.color = Color.WHITE
        paint.textSize = sp(if (compactGameLayout) 19f else 22f)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        drawCenteredText(canvas, t("new_game"), newGameRect)
    }

    private fun drawFooter(canvas: Canvas) {
        if (compactGameLayout) return
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = sp(14f)
        paint.color = lightText
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("© 2026 M.Beispiel – Sudoku Light", width / 2f, newGameRect.bottom + dp(46f), paint)
    }

    /**
     * Only finger-down events act. Returning true for every event keeps the rest of the gesture
     * delivered to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_DOWN) return true
        handleGameTouch(event.x, event.y)
        return true
    }

    /**
     * The order sets priority. The clock comes first so it can both pause and resume, and any tap
     * while paused resumes. The gear and the hidden finish area are tested before the game-over
     * check. After the game ends only the dialog button acts among the rest; otherwise board taps
     * select a cell, and the remaining areas are buttons and digits.
     */
    private fun handleGameTouch(x: Float, y: Float) {
        // togglePause ignores the call once the game is over, so a clock tap then does nothing.
        if (timerRect.contains(x, y)) { togglePause(); return }
        if (isPaused) { togglePause(); return }
        if (gameGearRect.contains(x, y)) { openSettings(); return }
        if (devFinishRect.contains(x, y)) { handleDeveloperFinishTap(); return }

        if (gameOver) {
            if (gameOverActionRect.contains(x, y)) { selectedRow = -1; selectedCol = -1; backToStart(); return }
            return
        }

        if (x >= boardLeft && x <= boardLeft + boardSize && y >= boardTop && y <= boardTop + boardSize) {
            // Integer division maps a tap to a cell, and coerceIn handles the right and bottom
            // edges, where the quotient is 9. Example: with 40 px cells, a tap 130 px right of
            // boardLeft gives col 3.
            val col = ((x - boardLeft) / cellSize).toInt().coerceIn(0, 8)
            val row = ((y - boardTop) / cellSize).toInt().coerceIn(0, 8)
            selectedRow = row
            selectedCol = col
            invalidate()
            return
        }
        if (undoRect.contains(x, y)) { undoLastAction(); return }
        // Delete acts only on notes or a wrong entry, so a correct entry cannot be removed this
        // way.
        if (deleteRect.contains(x, y)) { if (canClearSelectedCell()) clearSelectedCell(); return }
        if (notesRect.contains(x, y)) {
            if (canUseNotesMode()) {
                notesMode = !notesMode
                invalidate()
            }
            return
        }
        if (autoCompleteRect.contains(x, y)) { autoCompleteIfPossible(); return }

        for (i in 0 until 9) {
            if (numberRects[i].contains(x, y)) { enterNumber(i + 1); return }
        }
        // Same exit as the game-over button.
        if (newGameRect.contains(x, y)) { selectedRow = -1; selectedCol = -1; backToStart(); return }
    }

    // Fünf Taps innerhalb kurzer Abstände auf die Schwierigkeitsanzeige lösen das Spiel (Testfunktion).
    private fun handleDeveloperFinishTap() {
        // Taps more than 1.5 s apart restart the count. Example: taps at 0, 1.0, 2.4, 3.5 and 4.9
        // s all count, so the fifth finishes the game; a gap of 1.6 s would reset the count to 1.
        if (gameOver || isPaused) return
        val now = System.currentTimeMillis()
        if (now - devFinishLastTapMillis > 1500L) devFinishTapCount = 0
        devFinishLastTapMillis = now
        devFinishTapCount++
        if (devFinishTapCount >= 5) {
            devFinishTapCount = 0
            finishGameForDeveloperTest()
        }
    }

    /**
     * Copies every cell from solution, clears marks and notes, then ends the game as a win, which
     * also saves a best time.
     */
    private fun finishGameForDeveloperTest() {
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                grid[row][col] = solution[row][col]
                wrong[row][col] = false
                notes[row][col].fill(false)
            }
        }
        finishGame(won = true)
        playSolvedSound()
        invalidate()
    }

    /**
     * Order matters: build a random full board, copy it into solution and puzzle, blank cells in
     * puzzle, then derive grid and fixed from the blanked puzzle. Notes, undo, lives, flags and
     * the clock are all reset so no state carries over from the previous game.
     */
    fun startNewGame(difficulty: Difficulty) {
        currentDifficulty = difficulty
        val solved = generateSolvedBoard()
        solution = copyBoard(solved)
        puzzle = copyBoard(solved)
        removeCellsForCurrentMode(difficulty)
        grid = copyBoard(puzzle)
        // Givens are exactly the cells that survived blanking.
        fixed = Array(9) { row -> BooleanArray(9) { col -> puzzle[row][col] != 0 } }
        wrong = Array(9) { BooleanArray(9) }
        notes = Array(9) { Array(9) { BooleanArray(10) } }
        notesMode = false
        undoStack.clear()
        selectedRow = -1
        selectedCol = -1
        mistakes = 0
        gameWon = false
        gameOver = false
        isPaused = false
        pausedElapsedMillis = 0L
        pauseStartedMillis = 0L
        gameEndElapsedSeconds = 0
        // The clock restarts here. Paused time was zeroed above, so the new game starts at 00:00.
        startMillis = System.currentTimeMillis()
        devFinishTapCount = 0
        devFinishLastTapMillis = 0L
        invalidate()
    }

    fun restartCurrentGame() {
        startNewGame(currentDifficulty)
    }

    /**
     * Visits cells in random order. A cell is blanked only if another copy of its digit remains
     * and, unless flexible mode is on, the puzzle still has exactly one solution; otherwise the
     * value is put back. The loop stops at difficultyHoles' target or after all 81 cells, so a
     * target that uniqueness does not allow yields fewer holes.
     */
    private fun removeCellsForCurrentMode(difficulty: Difficulty) {
        // Count of each digit among the givens; index 0 would count empty cells.
        val givenCount = IntArray(10)
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                givenCount[puzzle[row][col]]++
            }
        }

        var removed = 0
        val target = difficultyHoles(difficulty, customPrefilled)
        val positions = (0 until 81).shuffled(Random(System.nanoTime()))

        for (pos in positions) {
            if (removed >= target) break
            val row = pos / 9
            val col = pos % 9
            val value = puzzle[row][col]
            // Keeps at least one given of each digit: a cell whose digit has a count of 1 is
            // skipped.
            if (value == 0 || givenCount[value] <= 1) continue

            // The cell is blanked tentatively and then tested. countSolutions stops at 2, which is
            // enough to tell one solution from several.
            puzzle[row][col] = 0
            givenCount[value]--

            val uniqueSolution = flexibleSolutionMode || countSolutions(copyBoard(puzzle), 2) == 1
            if (uniqueSolution) {
                removed++
            } else {
                puzzle[row][col] = value
                givenCount[value]++
            }
        }
    }

    /**
     * Cloning each row gives an independent 9×9 copy.
     */
    private fun copyBoard(source: Array<IntArray>): Array<IntArray> = Array(9) { row -> source[row].clone() }

    private fun generateSolvedBoard(): Array<IntArray> {
        val board = Array(9) { IntArray(9) }
        fillBoard(board, 0)
        return board
    }

    /**
     * Fills cells in reading order, where index 0..80 maps to row index / 9 and col index % 9. It
     * tries digits in shuffled order and undoes them on dead ends, and returns true once index 81
     * is reached. Example: index 40 → row 4, col 4.
     */
    private fun fillBoard(board: Array<IntArray>, index: Int): Boolean {
        if (index == 81) return true
        val row = index / 9
        val col = index % 9
        // Each call seeds its own Random from the clock plus the index, so the digit order differs
        // per cell.
        val numbers = (1..9).shuffled(Random(System.nanoTime() + index))
        for (num in numbers) {
            if (isAllowed(board, row, col, num)) {
                board[row][col] = num
                if (fillBoard(board, index + 1)) return true
                board[row][col] = 0
            }
        }
        return false
    }

    /**
     * Checks the row, the column and the 3×3 box. The target cell is itself included, so callers
     * pass it empty. Example: row 5, col 7 → the box starts at row 3, col 6.
     */
    private fun isAllowed(board: Array<IntArray>, row: Int, col: Int, num: Int): Boolean {
        for (i in 0 until 9) {
            if (board[row][i] == num || board[i][col] == num) return false
        }
        val boxRow = row / 3 * 3
        val boxCol = col / 3 * 3
        for (r in boxRow until boxRow + 3) {
            for (c in boxCol until boxCol + 3) {
                if (board[r][c] == num) return false
            }
        }
        return true
    }

    /**
     * Returns a full solution consistent with the board after placing num. It returns null if num
     * is out of range, conflicts directly, or leaves the board unsolvable.
     */
    private fun findSolutionAfterMove(row: Int, col: Int, num: Int): Array<IntArray>? {
        if (num !in 1..9) return null

        // Works on a copy of grid, so the live board is untouched. The target cell is cleared
        // first so its current value does not block num through the row, column or box check.
        // Entries marked wrong are left out; every other filled cell stays as a constraint.
        val testBoard = Array(9) { r -> IntArray(9) { c -> if (wrong[r][c]) 0 else grid[r][c] } }
        testBoard[row][col] = 0
        if (!isAllowed(testBoard, row, col, num)) return null

        testBoard[row][col] = num
        return findOneSolution(testBoard)
    }

    /**
     * Solves a copy so the argument stays unchanged, and returns the filled copy or null.
     */
    private fun findOneSolution(source: Array<IntArray>): Array<IntArray>? {
        val board = copyBoard(source)
        return if (solveBoard(board)) board else null
    }

    /**
     * Backtracking that branches on the empty cell with the fewest candidates. Digits are tried
     * from 1 to 9, so the result is the first solution in that order. Returns true when no empty
     * cell remains.
     */
    private fun solveBoard(board: Array<IntArray>): Boolean {
        val (row, col) = findBestEmptyCell(board) ?: return true
        for (num in 1..9) {
            if (isAllowed(board, row, col, num)) {
                board[row][col] = num
                if (solveBoard(board)) return true
                board[row][col] = 0
            }
        }
        return false
    }

    /**
     * Counts completions up to limit and returns as soon as that many are found; a cell with no
     * candidates contributes 0. Each tried digit is reset to 0 before returning, so the board is
     * left as it was passed in.
     */
    private fun countSolutions(board: Array<IntArray>, limit: Int): Int {
        val (row, col) = findBestEmptyCell(board) ?: return 1
        var count = 0
        for (num in 1..9) {
            if (isAllowed(board, row, col, num)) {
                board[row][col] = num
                count += countSolutions(board, limit)
                board[row][col] = 0
                if (count >= limit) return count
            }
        }
        return count
    }

    /**
     * Picks the empty cell with the fewest allowed digits, with ties going to the first in reading
     * order. A cell with no candidates returns at once so the caller fails fast, and a cell with
     * one candidate ends the scan early. Returns null when the board is full.
     */
    private fun findBestEmptyCell(board: Array<IntArray>): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        // Starts above the maximum of 9, so the first empty cell is always taken.
        var bestCount = 10
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (board[row][col] != 0) continue
                var count = 0
                for (num in 1..9) {
                    if (isAllowed(board, row, col, num)) count++
                }
                if (count == 0) return row to col
                if (count < bestCount) {
                    best = row to col
                    bestCount = count
                    if (bestCount == 1) return best
                }
            }
        }
        return best
    }

    /**
     * Ignored when the game is over or paused, when nothing is selected, or when the cell is a
     * given. In notes mode it flips one pencil mark in an empty cell. Otherwise it places num,
     * judges it, and updates lives, sounds and completion.
     */
    private fun enterNumber(num: Int) {
        if (gameOver || isPaused) return
        if (selectedRow !in 0..8 || selectedCol !in 0..8) return
        if (fixed[selectedRow][selectedCol]) return

        if (notesMode) {
            if (grid[selectedRow][selectedCol] != 0) return
            // Each note toggle is its own undo step.
            pushUndoSnapshot()
            notes[selectedRow][selectedCol][num] = !notes[selectedRow][selectedCol][num]
            invalidate()
            return
        }

        val row = selectedRow
        val col = selectedCol

        // Bei Totaler Spielfreiheit den kompletten Boardzustand nach dem aktuellen Zug
        // berechnen. Ist der Zug gültig, wird diese Lösung als neue Referenz-Lösung übernommen.
        val flexibleSolutionAfterMove: Array<IntArray>? = if (flexibleSolutionMode) {
            findSolutionAfterMove(row, col, num)
        } else {
            null
        }

        // Normal mode compares against the stored solution. Flexible mode accepts any digit that
        // still leaves the board solvable.
        val isCorrect = if (flexibleSolutionMode) {
            flexibleSolutionAfterMove != null
        } else {
            num == solution[row][col]
        }

        pushUndoSnapshot()
        // Regel: Notizen werden nur beim Eintragen einer echten Zahl automatisch entfernt.
        // Wichtig: Das passiert hier erst nach pushUndoSnapshot(), damit ein Undo danach
        // die früher gesetzten Notizen wieder vollständig herstellen kann.
        notes[row][col].fill(false)
        grid[row][col] = num
        // A wrong digit stays visible and marked; it costs a life below and can later be cleared
        // with delete.
        wrong[row][col] = !isCorrect

        if (!isCorrect) {
            mistakes++
            playErrorSound()
            // On the last allowed mistake the count is pinned to maxMistakes and the game ends as
            // lost.
            if (mistakes >= maxMistakes) {
                mistakes = maxMistakes
                finishGame(won = false)
                playSolvedSound()
            }
        } else {
            if (flexibleSolutionMode && flexibleSolutionAfterMove != null) {
                // Adopting the new fill keeps later completion checks, remaining counts and
                // auto-complete in line with this entry.
                solution = flexibleSolutionAfterMove
            }
            playCorrectSound()
            checkCompletionSoundsAfterInput(row, col, num)
        }

        invalidate()
    }

    /**
     * Removes the notes if the cell has any; otherwise removes the wrong value and its mark. The
     * snapshot is taken first so undo can restore either.
     */
    private fun clearSelectedCell() {
        if (!canClearSelectedCell()) return

        pushUndoSnapshot()
        if (hasNotes(selectedRow, selectedCol)) {
            notes[selectedRow][selectedCol].fill(false)
        } else {
            wrong[selectedRow][selectedCol] = false
            grid[selectedRow][selectedCol] = 0
        }
        invalidate()
    }

    /**
     * True only during active play, and only for non-given cells that have notes or a wrong value.
     */
    private fun canClearSelectedCell(): Boolean {
        if (gameOver || isPaused) return false
        if (selectedRow !in 0..8 || selectedCol !in 0..8) return false
        if (fixed[selectedRow][selectedCol]) return false
        return hasNotes(selectedRow, selectedCol) ||
            (wrong[selectedRow][selectedCol] && grid[selectedRow][selectedCol] != 0)
    }

    /**
     * Notes mode is available whenever play is active.
     */
    private fun canUseNotesMode(): Boolean {
        if (gameOver || isPaused) return false
        return true
    }

    /**
     * Returns false for an out-of-range position such as the -1 no-selection value.
     */
    private fun hasNotes(row: Int, col: Int): Boolean {
        if (row !in 0..8 || col !in 0..8) return false
        for (n in 1..9) {
            if (notes[row][col][n]) return true
        }
        return false
    }

    /**
     * Pencil marks sit in a 3×3 sub-grid: digit n goes to column (n − 1) % 3 and row (n − 1) / 3.
     * Example: 5 → center, 7 → bottom left. The 0.68 factor lowers the baseline so each digit
     * looks centered in its third.
     */
    private fun drawCellNotes(canvas: Canvas, row: Int, col: Int) {
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textSize = sp(12f)
        paint.color = accent
        paint.textAlign = Paint.Align.CENTER

        for (n in 1..9) {
            if (!notes[row][col][n]) continue
            val localCol = (n - 1) % 3
            val localRow = (n - 1) / 3
            val cx = boardLeft + col * cellSize + cellSize * (localCol + 0.5f) / 3f
            val cy = boardTop + row * cellSize + cellSize * (localRow + 0.68f) / 3f
            canvas.drawText(n.toString(), cx, cy, paint)
        }
    }

    /**
     * Stores deep copies, so later edits to the live arrays do not change the saved state. Only
     * the 50 newest snapshots are kept, and older ones are dropped from the front.
     */
    private fun pushUndoSnapshot() {
        undoStack.addLast(
            GameSnapshot(
                copyBoard(grid),
                copyBoard(solution),
                copyWrongBoard(wrong),
                copyNotesBoard(notes),
                mistakes,
                gameOver,
                gameWon,
                gameEndElapsedSeconds
            )
        )
        while (undoStack.size > 50) undoStack.removeFirst()
    }

    /**
     * Blocked while paused. Restores the boards, counters and end-of-game fields from the newest
     * snapshot, including a solution that flexible mode replaced.
     */
    private fun undoLastAction() {
        if (undoStack.isEmpty() || isPaused) return
        val snapshot = undoStack.removeLast()
        grid = copyBoard(snapshot.grid)
        solution = copyBoard(snapshot.solution)
        wrong = copyWrongBoard(snapshot.wrong)
        notes = copyNotesBoard(snapshot.notes)
        mistakes = snapshot.mistakes
        gameOver = snapshot.gameOver
        gameWon = snapshot.gameWon
        gameEndElapsedSeconds = snapshot.gameEndElapsedSeconds
        invalidate()
    }

    private fun copyWrongBoard(source: Array<BooleanArray>): Array<BooleanArray> =
        Array(9) { row -> source[row].clone() }

    private fun copyNotesBoard(source: Array<Array<BooleanArray>>): Array<Array<BooleanArray>> =
        Array(9) { row -> Array(9) { col -> source[row][col].clone() } }

    /**
     * Offered only during active play, when 1 to 5 cells are empty and no wrong entry is on the
     * board.
     */
    private fun canAutoComplete(): Boolean {
        if (gameOver || isPaused) return false
        var empty = 0
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (wrong[row][col]) return false
                if (grid[row][col] == 0) empty++
            }
        }
        return empty in 1..5
    }

    /**
     * Fills every empty cell from solution in one undoable step, then ends the game as won.
     */
    private fun autoCompleteIfPossible() {
        if (!canAutoComplete()) return
        pushUndoSnapshot()
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (grid[row][col] == 0) {
                    grid[row][col] = solution[row][col]
                    wrong[row][col] = false
                    notes[row][col].fill(false)
                }
            }
        }
        finishGame(won = true)
        playSolvedSound()
        invalidate()
    }

    /**
     * Counts solution cells for num that the grid does not yet show correctly, so a wrong entry in
     * such a cell still counts. Example: if 9 cells need 4 and 7 show it, the count is 2.
     */
    private fun remainingCount(num: Int): Int {
        var count = 0
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (solution[row][col] == num && grid[row][col] != num) count++
            }
        }
        return count
    }

    /**
     * Stores the time only when there is no record (-1) or the new time beats the old one.
     * Example: old 300, new 287 → saved; new 310 → 300 is kept.
     */
    private fun saveBestTimeIfNeeded() {
        val seconds = getElapsedSeconds()
        val key = getBestTimeKey(currentDifficulty)
        val oldValue = prefs.getInt(key, -1)
        if (oldValue == -1 || seconds < oldValue) prefs.edit().putInt(key, seconds).apply()
    }

    private fun getBestTimeKey(difficulty: Difficulty): String = when (difficulty) {
        Difficulty.EASY -> "best_easy"
        Difficulty.MEDIUM -> "best_medium"
        Difficulty.HARD -> "best_hard"
        Difficulty.CUSTOM -> "best_custom"
    }

    private fun getBestTimeText(difficulty: Difficulty): String {
        val seconds = prefs.getInt(getBestTimeKey(difficulty), -1)
        return if (seconds >= 0) formatSeconds(seconds) else "--:--"
    }

    /**
     * Minutes are not capped at 59: 3725 s → 62:05.
     */
    private fun formatSeconds(seconds: Int): String {
        val minutes = seconds / 60
        val sec = seconds % 60
        return String.format("%02d:%02d", minutes, sec)
    }

    /**
     * After the end it uses the frozen value, so the displayed time stops.
     */
    private fun getElapsedSeconds(): Int {
        return if (gameOver) gameEndElapsedSeconds else calculateElapsedSeconds()
    }

    /**
     * Example: start at 0 ms, 10 000 ms paused in total, now 70 500 ms → 60 500 / 1000 = 60 s.
     * While paused the clock reads at the pause start, so it stands still, and coerceAtLeast keeps
     * the result from going negative.
     */
    private fun calculateElapsedSeconds(): Int {
        val nowMillis = if (isPaused) pauseStartedMillis else System.currentTimeMillis()
        return ((nowMillis - startMillis - pausedElapsedMillis) / 1000).toInt().coerceAtLeast(0)
    }

    /**
     * Takes effect once per game and ignores later calls. It freezes the time, clears any pause,
     * and saves a best time only for wins.
     */
    private fun finishGame(won: Boolean) {
        if (gameOver) return
        gameEndElapsedSeconds = calculateElapsedSeconds()
        gameWon = won
        gameOver = true
        isPaused = false
        pauseStartedMillis = 0L
        if (won) saveBestTimeIfNeeded()
    }

    /**
     * Pausing records the start time; resuming adds the pause length to pausedElapsedMillis. Not
     * possible after the game has ended.
     */
    private fun togglePause() {
        if (gameOver) return
        if (!isPaused) {
            isPaused = true
            pauseStartedMillis = System.currentTimeMillis()
        } else {
            val now = System.currentTimeMillis()
            pausedElapsedMillis += now - pauseStartedMillis
            pauseStartedMillis = 0L
            isPaused = false
        }
        invalidate()
    }

    /**
     * The solved sound takes precedence over the completion sound, which plays when the entry
     * completes its digit, row, column or box. Filling the board here ends the game as won.
     */
    private fun checkCompletionSoundsAfterInput(row: Int, col: Int, num: Int) {
        var hasCompleteSound = false

        if (isNumberComplete(num)) hasCompleteSound = true
        if (isRowComplete(row)) hasCompleteSound = true
        if (isColComplete(col)) hasCompleteSound = true
        if (isBlockComplete(row, col)) hasCompleteSound = true

        if (isSudokuSolved()) {
            finishGame(won = true)
            playSolvedSound()
        } else if (hasCompleteSound) {
            playCompleteSound()
        }
    }

    /**
     * A digit is complete when every cell the solution gives it actually shows it.
     */
    private fun isNumberComplete(num: Int): Boolean {
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (solution[row][col] == num && grid[row][col] != num) return false
            }
        }
        return true
    }

    /**
     * A row counts only if every cell matches the solution, so a wrong entry keeps it incomplete.
     */
    private fun isRowComplete(row: Int): Boolean {
        for (col in 0 until 9) {
            if (grid[row][col] == 0 || grid[row][col] != solution[row][col]) return false
        }
        return true
    }

    private fun isColComplete(col: Int): Boolean {
        for (row in 0 until 9) {
            if (grid[row][col] == 0 || grid[row][col] != solution[row][col]) return false
        }
        return true
    }

    /**
     * Checks the 3×3 box containing the given cell.
     */
    private fun isBlockComplete(row: Int, col: Int): Boolean {
        val boxRow = row / 3 * 3
        val boxCol = col / 3 * 3
        for (r in boxRow until boxRow + 3) {
            for (c in boxCol until boxCol + 3) {
                if (grid[r][c] == 0 || grid[r][c] != solution[r][c]) return false
            }
        }
        return true
    }

    /**
     * The whole board has to match solution.
     */
    private fun isSudokuSolved(): Boolean {
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (grid[row][col] == 0 || grid[row][col] != solution[row][col]) return false
            }
        }
        return true
    }

    /**
     * Mostly opaque dark layer that dims the game behind a dialog.
     */
    private fun drawModalBackdrop(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /**
     * Centers text vertically using font metrics. Ascent is negative, so subtracting half of
     * ascent + descent moves the baseline down onto the center.
     */
    private fun drawCenteredText(canvas: Canvas, text: String, rect: RectF) {
        val fm = paint.fontMetrics
        val y = rect.centerY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(text, rect.centerX(), y, paint)
    }

    /**
     * Uses game usage with sonification content and allows up to 4 sounds at once. SoundPool loads
     * the clips in the background after these calls return.
     */
    private fun setupSounds() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build()
        soundCorrect = soundPool.load(context, R.raw.sfx_correct, 1)
        soundError = soundPool.load(context, R.raw.sfx_error, 1)
        soundComplete = soundPool.load(context, R.raw.sfx_complete, 1)
        soundSolved = soundPool.load(context, R.raw.sfx_solved, 1)
    }

    /**
     * Plays at 75% volume on both channels, priority 1, no loop, normal rate. Skipped when sound
     * is off or the ID is 0.
     */
    private fun playSound(soundId: Int) {
        if (!soundEnabled || soundId == 0) return
        soundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1f)
    }

    private fun playCorrectSound() = playSound(soundCorrect)
    private fun playErrorSound() = playSound(soundError)
    private fun playCompleteSound() = playSound(soundComplete)
    private fun playSolvedSound() = playSound(soundSolved)

    /**
     * Blends each channel linearly toward 255. Example: green 120 with whitePart 0.88 → 120 × 0.12
     * + 224.4 = 238.8 → 238.
     */
    private fun mixWithWhite(color: Int, whitePart: Float): Int {
        val p = whitePart.coerceIn(0f, 1f)
        val r = (Color.red(color) * (1f - p) + 255f * p).toInt()
        val g = (Color.green(color) * (1f - p) + 255f * p).toInt()
        val b = (Color.blue(color) * (1f - p) + 255f * p).toInt()
        return Color.rgb(r, g, b)
    }

    /**
     * Converts density-independent pixels to pixels using the screen density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Unlike dp, scaled pixels also follow the user's font size setting; this one is public.
     */
    fun sp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
