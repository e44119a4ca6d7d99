/*
 * Shows a full-screen dialog of photo URIs as a grid of square tiles and reports the chosen
 * positions through Selection callbacks. showInternal builds the header, the helper line and the
 * grid, then adds either a confirm button (pick mode, capped at maxPick) or an album action row
 * with select, select-all, download and delete. All listeners read and change the adapter's picked
 * set, which getView also reads to draw each tile. Thumbnails load on a two-thread pool and are
 * cached by URI string. On dismiss, release cancels pending loads, shuts the pool down and empties
 * the cache; onDismiss runs only if no Selection callback fired.
 */
package kr.co.daltezo.exifcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * 사진 선택 및 사진첩 그리드 대화상자.
 * 썸네일은 MediaStore 썸네일(loadThumbnail)을 작업 풀에서 불러와 LRU 캐시에 보관한다.
 * 열 수는 화면 폭에 따라 3~6열로 맞춘다.
 */
final class PhotoGrid extends BaseAdapter {
  private final Activity activity;
  private final ArrayList<Uri> uris;
  private final ArrayList<String> names;

  // 썸네일은 메인 스레드 밖의 작업 풀에서 불러온다.
  private final ThreadPoolExecutor pool =
      (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
  // 그리드를 다시 그릴 때마다 생기는 취소 신호를 보관했다가 닫힐 때 함께 취소한다.
  private final Set<CancellationSignal> signals = new HashSet<>();
  /**
   * The budget is 3*1024*1024*4 = 12,582,912 and is counted in bytes, because sizeOf returns each
   * bitmap's allocation size. At 4 bytes per pixel, a 320x320 thumbnail takes 409,600 bytes, so
   * about 30 such thumbnails fit before the least recently used are evicted.
   */
  private final LruCache<String, Bitmap> cache =
      new LruCache<String, Bitmap>((3 * 1024 * 1024) * 4) {
        @Override
        protected int sizeOf(String k, Bitmap b) {
          return b.getAllocationByteCount();
        }
      };
  /**
   * Set only by release. Once true, getView starts no new loads, and any late result is recycled
   * instead of cached.
   */
  private boolean closed = false;

  /**
   * Receives positions into the uris list, in the order they were picked, because the picked set
   * keeps insertion order.
   */
  interface Selection {
    void choose(int[] indices);
  }

  /**
   * Pick mode caps the selection at maxPick. pick gets the confirmed positions, and onDismiss runs
   * only when the dialog closes without confirming.
   */
  static void show(
      Activity activity, ArrayList<Uri> uris, ArrayList<String> names, int maxPick,
      Selection pick, Runnable onDismiss) {
    showInternal(activity, uris, names, maxPick, pick, null, null, onDismiss, false);
  }

  // 앨범 모드: 사진을 누르면 크게 보고, 길게 누르면 여러 장을 선택해 다운로드하거나 삭제한다.
  static void showAlbum(
      Activity activity, ArrayList<Uri> uris, ArrayList<String> names, Selection pick,
      Selection download, Selection delete, Runnable onDismiss) {
    // Passing uris.size() as maxPick means the selection limit can never be reached in album mode.
    showInternal(
        activity, uris, names, uris.size(), pick, download, delete,
        onDismiss, true);
  }

  private static void showInternal(
      Activity activity, ArrayList<Uri> uris, ArrayList<String> names, int maxPick,
      Selection pick, Selection albumDownload, Selection albumDelete,
      Runnable onDismiss, boolean albumMode) {
    // Returns before anything is built, so neither a Selection callback nor onDismiss ever runs in
    // this case.
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    PhotoGrid grid = new PhotoGrid(activity, uris, names);
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    final int BG = Color.rgb(239, 244, 245);
    final int INK = Color.rgb(36, 61, 67);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);

    // 헤더(제목 + 닫기).
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(16, 12, 16, 12);
    TextView title = new TextView(activity);
    title.setText(
        (albumMode ? "EXIF 카메라 사진첩 · " : "사진 선택 · ") + uris.size() + "장");
    title.setTextSize(20);
    title.setTextColor(INK);
    header.addView(
        title,
        new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button close = new Button(activity);
    close.setText("닫기");
    header.addView(close);
    root.addView(header);

    // 선택 완료.
    Button confirm = new Button(activity);
    confirm.setText("선택 완료 (0)");
    confirm.setEnabled(false);

    // 상태 안내 한 줄.
    TextView helper = new TextView(activity);
    helper.setText(
        albumMode
            ? "최근 사진부터 표시됩니다. 사진을 누르면 크게 볼 수 있습니다."
            : "최근 사진부터 표시됩니다. 사진을 선택한 뒤 선택 완료를 눌러 주세요.");
    helper.setTextColor(Color.DKGRAY);
    helper.setPadding(20, 4, 20, 16);
    root.addView(helper);

    GridView gridView = new GridView(activity);
    // Allows one column per 120dp of width, clamped to 3..6. For example, 411dp gives 3 columns,
    // 800dp gives 6, and 1000dp gives 8, which is clamped to 6.
    int cols =
        Math.max(
            3,
            Math.min(
                6, activity.getResources().getConfiguration().screenWidthDp / 120));
    gridView.setNumColumns(cols);
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setHorizontalSpacing(3);
    gridView.setVerticalSpacing(3);
    gridView.setClipToPadding(false);
    gridView.setAdapter(grid);
    root.addView(
        gridView,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // One-element arrays let the lambdas below change shared flags while the captured variable
    // stays effectively final.
    boolean[] albumSelectMode = new boolean[]{false};

    // Set just before a Selection callback dismisses the dialog, so the dismiss listener skips
    // onDismiss for that close.
    final boolean[] done = new boolean[]{false};

    LinearLayout actionRow = new LinearLayout(activity);
    actionRow.setOrientation(LinearLayout.HORIZONTAL);
    Button selectMode = new Button(activity);
    selectMode.setText("선택");
    Button selectAll = new Button(activity);
    selectAll.setText("전체 선택");
    Button download = new Button(activity);
    download.setText("다운로드");
    Button delete = new Button(activity);
    delete.setText("삭제");
    download.setEnabled(false);
    delete.setEnabled(false);
    // Redraws the grid, then syncs the download and delete buttons, the helper text and the
    // select-button label with the current selection and mode.
    Runnable refreshAlbum = () -> {
      grid.notifyDataSetChanged();
      download.setEnabled(!grid.picked.isEmpty());
      delete.setEnabled(!grid.picked.isEmpty());
      helper.setText(
          albumSelectMode[0]
              ? "선택 " + grid.picked.size() + "장 · 다시 누르면 선택 해제"
              : "사진을 누르면 크게 보기 · 길게 누르면 여러 장 선택");
      selectMode.setText(albumSelectMode[0] ? "선택 취소" : "선택");
    };
    if (albumMode) {
      Button[] albumButtons = new Button[]{selectMode, selectAll, download, delete};
      for (Button b : albumButtons) {
        b.setTextSize(12);
        b.setPadding(0, 0, 0, 0);
        actionRow.addView(
            b,
            new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      }
      root.addView(actionRow);
    } else {
      root.addView(confirm);
    }
    // Toggling select mode in either direction always discards the current selection.
    selectMode.setOnClickListener(v -> {
      albumSelectMode[0] = !albumSelectMode[0];
      grid.picked.clear();
      refreshAlbum.run();
    });
    selectAll.setOnClickListener(v -> {
      albumSelectMode[0] = true;
      // Works as a toggle: when every position is already picked it clears them all; otherwise it
      // adds each index. The set ignores duplicates, so earlier picks keep their order.
      if (grid.picked.size() == uris.size()) {
        grid.picked.clear();
      } else {
        for (int i = 0; i < uris.size(); i++) {
          grid.picked.add(i);
        }
      }
      refreshAlbum.run();
    });
    // Copies the picked positions in insertion order. An empty selection returns with the dialog
    // still open. done must be set before dismiss, because the dismiss listener checks it
    // synchronously.
    Consumer<Selection> run = target -> {
      int[] sel = new int[grid.picked.size()];
      int s = 0;
      for (int i : grid.picked) {
        sel[s++] = i;
      }
      if (sel.length == 0) {
        return;
      }
      done[0] = true;
      dialog.dismiss();
      target.choose(sel);
    };
    download.setOnClickListener(v -> run.accept(albumDownload));
    delete.setOnClickListener(v -> run.accept(albumDelete));
    // Consumes the long press only in album mode. Returning true enters select mode with this tile
    // picked and keeps the click listener from also firing.
    gridView.setOnItemLongClickListener((parent, v, position, id) -> {
      if (!albumMode) {
        return false;
      }
      albumSelectMode[0] = true;
      grid.picked.add(position);
      refreshAlbum.run();
      return true;
    });
    gridView.setOnItemClickListener(
        (parent, v, position, id) -> {
          // In album browse mode a single tap opens that one photo right away instead of changing
          // the selection.
          if (albumMode && !albumSelectMode[0]) {
            done[0] = true;
            dialog.dismiss();
            pick.choose(new int[] {position});
            return;
          }
          // A tap on a picked tile unpicks it. At the limit, the toast is shown and the method
          // returns early, so the grid and button label stay unchanged.
          if (grid.picked.contains(position)) {
            grid.picked.remove(position);
          } else if (grid.picked.size() >= maxPick) {
            // 장수 초과는 조용히 막지 않고 이유를 명시한다.
            Toast.makeText(
                activity, "최대 " + maxPick + "장까지 선택할 수 있습니다.",
                Toast.LENGTH_SHORT).show();
            return;
          } else {
            grid.picked.add(position);
          }
          if (albumMode) {
            refreshAlbum.run();
          }
          grid.notifyDataSetChanged();
          confirm.setText("선택 완료 (" + grid.picked.size() + ")");
          confirm.setEnabled(!grid.picked.isEmpty());
        });
    confirm.setOnClickListener(
        v -> {
          int[] sel = new int[grid.picked.size()];
          int s = 0;
          for (int i : grid.picked) {
            sel[s++] = i;
          }
          // The confirm button is enabled only while at least one position is picked, so sel is
          // never empty here.
          done[0] = true;
          dialog.dismiss();
          pick.choose(sel);
        });
    close.setOnClickListener(v -> dialog.dismiss());
    // Runs for every dismissal, whether from close, back or a callback, so release always runs
    // exactly once per dialog.
    dialog.setOnDismissListener(
        d -> {
          grid.release();
          if (!done[0]) {
            onDismiss.run();
          }
        });
    dialog.setContentView(root);
    dialog.show();
    dialog.getWindow().setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // 시스템 바가 버튼을 가리지 않도록 시스템 바 여백을 반영한다.
    root.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          view.setPadding(
              insets.getSystemWindowInsetLeft(),
              insets.getSystemWindowInsetTop(),
              insets.getSystemWindowInsetRight(),
              insets.getSystemWindowInsetBottom());
          return insets;
        });
    // Requested after the listener is set, so the padding is applied to the dialog that is already
    // showing.
    root.requestApplyInsets();
  }

  private PhotoGrid(
      Activity activity, ArrayList<Uri> uris, ArrayList<String> names) {
    this.activity = activity;
    this.uris = uris;
    this.names = names;
  }

  @Override
  public int getCount() {
    return uris.size();
  }

  @Override
  public Object getItem(int position) {
    return uris.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Selected positions, in the order they were picked. It is shared between getView, which draws
   * the checkmarks, and the dialog's listeners, which change it.
   */
  private final LinkedHashSet<Integer> picked = new LinkedHashSet<>();

  /** 썸네일과 선택 표시를 함께 그린다. */
  private static class Tile extends ImageView {
    /**
     * Per-tile binding state. key tells which URI the tile currently shows; task and signal belong
     * to its in-flight load, so that load can be cancelled when the tile is reused.
     */
    boolean picked;
    String key;
    Future<?> task;
    CancellationSignal signal;

    Tile(Context context) {
      super(context);
      setScaleType(ScaleType.CENTER_CROP);
      setBackgroundColor(Color.rgb(215, 225, 227));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Forces square tiles by setting the height from the column width that GridView supplies.
      int side = MeasureSpec.getSize(widthMeasureSpec);
      setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      // A 22dp badge placed 8px in from the top-right corner: translucent black when unpicked,
      // teal with a white check when picked.
      paint.setColor(picked ? Color.rgb(53, 94, 99) : 0x99000000);
      float size = 22 * getResources().getDisplayMetrics().density;
      float r = size / 2;
      float left = getWidth() - size - 8;
      float top = 8;
      canvas.drawCircle(left + r, top + r, r, paint);
      if (picked) {
        paint.setColor(Color.WHITE);
        paint.setTextSize(r * 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("✓", left + r, top + r * 1.5f, paint);
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Tile tile = convertView instanceof Tile ? (Tile) convertView : new Tile(activity);
    // 셀이 재사용될 때 이전 썸네일 작업과 신호를 반드시 취소한다. 취소하지 않으면 빠른
    // 스크롤 중 밀려난 이전 작업이 완료되어 낡은 이미지를 새 셀에 덮어쓴다.
    if (tile.task != null) {
      tile.task.cancel(true);
    }
    if (tile.signal != null) {
      tile.signal.cancel();
      signals.remove(tile.signal);
    }
    // Removes the cancelled futures from the pool's queue so stale loads do not pile up while
    // scrolling.
    pool.purge();
    final Uri uri = uris.get(position);
    final String key = uri.toString();
    tile.key = key;
    // Read from the set on every bind, so a reused tile never keeps the previous position's check
    // state.
    tile.picked = picked.contains(position);
    tile.setContentDescription(names.get(position) + (tile.picked ? " 선택됨" : ""));
    tile.invalidate();
    Bitmap cached = cache.get(key);
    // A null cache hit clears the old thumbnail, leaving the grey background until the new load
    // finishes.
    tile.setImageBitmap(cached);
    // Nothing is loaded on a cache hit or after the dialog or activity has gone away.
    if (cached != null || closed || activity.isFinishing() || activity.isDestroyed()) {
      return tile;
    }
    CancellationSignal signal = new CancellationSignal();
    tile.signal = signal;
    signals.add(signal);
    tile.task =
        pool.submit(
            () -> {
              Bitmap thumb = null;
              try {
                thumb =
                    activity
                        .getContentResolver()
                        .loadThumbnail(uri, new Size(320, 320), signal);
              } catch (Exception ignored) {
                // 불러오지 못한 셀은 플레이스홀더로 둔다.
              }
              final Bitmap result = thumb;
              activity.runOnUiThread(
                  () -> {
                    signals.remove(signal);
                    // Runs on the UI thread. If the dialog is closed, this load was cancelled or
                    // the activity is gone, the bitmap is recycled and never cached or shown.
                    if (closed || signal.isCanceled()
                        || activity.isFinishing() || activity.isDestroyed()) {
                      if (result != null) {
                        result.recycle();
                      }
                      return;
                    }
                    if (result != null) {
                      cache.put(key, result);
                      // The tile may have been rebound to another URI while loading, so the result
                      // is cached but only shown if the key still matches.
                      if (key.equals(tile.key)) {
                        tile.setImageBitmap(result);
                      }
                    } else if (key.equals(tile.key)) {
                      // 불러오지 못하면 기본 갤러리 아이콘을 보인다.
                      tile.setImageResource(android.R.drawable.ic_menu_gallery);
                    }
                  });
            });
    return tile;
  }

  /**
   * 대화상자가 닫힐 때 남은 썸네일 작업을 취소하고 작업 풀과 캐시를 비운다.
   */
  private void release() {
    // Set first, so results still in flight see closed and recycle their bitmaps.
    closed = true;
    for (CancellationSignal signal : signals) {
      signal.cancel();
    }
    signals.clear();
    // shutdownNow also interrupts running loads, and it means this adapter cannot load again after
    // release.
    pool.shutdownNow();
    cache.evictAll();
  }

}
