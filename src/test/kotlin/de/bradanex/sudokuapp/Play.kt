package de.bradanex.sudokuapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Test helpers: launch the app, find and click its views, and tap the game view where it draws.

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

@Suppress("UNCHECKED_CAST")
fun <T> Any.read(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@Suppress("UNCHECKED_CAST")
fun <T> Any.call(name: String, vararg args: Any): T =
    javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(this, *args) as T

fun MainActivity.shown(): View = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)

fun MainActivity.views(): List<View> {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(shown())
}

fun MainActivity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

/** Taps the view showing this text, or the clickable row around it; with after, the first one below that text. */
fun MainActivity.click(text: String, after: String? = null) {
    val all = views().filterIsInstance<TextView>()
    val start = if (after == null) 0 else all.indexOfFirst { it.text.toString() == after }
    val view = all.drop(start).first { it.text.toString() == text }
    generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    idle()
}

fun MainActivity.pressBack() {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    idle()
}

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/** Saves settings as the settings screen would, launches the app and taps a difficulty. */
fun play(difficulty: String, settings: SharedPreferences.Editor.() -> Unit = {}): MainActivity {
    prefs().edit().apply(settings).commit()
    return launch().apply { click(difficulty) }
}

val MainActivity.game: SudokuGameView get() = read("gameView")

fun SudokuGameView.render(bitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)): Bitmap {
    draw(Canvas(bitmap))
    return bitmap
}

fun SudokuGameView.touch(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
}

/** Taps the centre of one of the hit areas that the view sets while it draws, such as "undoRect". */
fun SudokuGameView.tap(rectName: String) {
    render()
    val rect = read<RectF>(rectName)
    touch(rect.centerX(), rect.centerY())
}

fun SudokuGameView.cellCentre(row: Int, col: Int): Pair<Float, Float> {
    val cell = read<Float>("cellSize")
    return read<Float>("boardLeft") + (col + 0.5f) * cell to read<Float>("boardTop") + (row + 0.5f) * cell
}

fun SudokuGameView.tapCell(row: Int, col: Int) {
    render()
    val (x, y) = cellCentre(row, col)
    touch(x, y)
}

fun SudokuGameView.tapDigit(digit: Int) {
    render()
    val rect = read<Array<RectF>>("numberRects")[digit - 1]
    touch(rect.centerX(), rect.centerY())
}

fun SudokuGameView.enter(row: Int, col: Int, digit: Int) {
    tapCell(row, col)
    tapDigit(digit)
}

val SudokuGameView.grid: Array<IntArray> get() = read("grid")
val SudokuGameView.solution: Array<IntArray> get() = read("solution")

fun SudokuGameView.emptyCells(): List<Pair<Int, Int>> =
    (0 until 81).map { it / 9 to it % 9 }.filter { (row, col) -> grid[row][col] == 0 }

fun SudokuGameView.notesAt(row: Int, col: Int): List<Int> = (1..9).filter { read<Array<Array<BooleanArray>>>("notes")[row][col][it] }

/** Enters the solution into all empty cells but the last `leave`. */
fun SudokuGameView.fillFromSolution(leave: Int = 0) {
    for ((row, col) in emptyCells().dropLast(leave)) enter(row, col, solution[row][col])
}

/** A digit that breaks the row of this cell directly. */
fun SudokuGameView.conflicting(row: Int, col: Int): Int =
    grid[row].first { it != 0 && it != solution[row][col] }

/** True when every row, column and box holds the digits 1 to 9. */
fun isSolvedBoard(board: Array<IntArray>): Boolean = (0 until 9).all { i ->
    (0 until 9).map { board[i][it] }.toSet() == (1..9).toSet() &&
        (0 until 9).map { board[it][i] }.toSet() == (1..9).toSet() &&
        (0 until 9).map { board[i / 3 * 3 + it / 3][i % 3 * 3 + it % 3] }.toSet() == (1..9).toSet()
}
