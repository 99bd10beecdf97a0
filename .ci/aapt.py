#!/usr/bin/env python3
"""Makes R and the packaged resources with Debian's aapt (the build runs it; see pom.xml).

The app's res (src/main/res) is packaged with the res of every AAR, so that a library's own
code finds its resources under Robolectric. Debian's aapt is older than the AARs: their values
are brought to the form it reads (<id> tags as items, no <macro>, no folders for API 30 and up;
attributes that its framework lacks are dropped). Each library gets an R with the fields that
its R.txt lists, valued from the app's R; the app's R packages are made by aapt itself.
Usage: aapt.py <aars dir> <work dir> <R out dir> <resources.ap_> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

aars, work, rdir, apk, framework = sys.argv[1:6]
APP_PACKAGES = "com.dalsaLix.storage:com.dalsaLix.core:com.dalsaLix.android.web:com.velvovik.sdk.android"
NEW_API = re.compile(r"-v(3\d|[4-9]\d)\b")

libs = []  # (package, res dir, R.txt text)
shutil.rmtree(work, ignore_errors=True)
os.makedirs(rdir, exist_ok=True)
macros = {}  # aapt has no <macro>: each use takes the macro's value
for name in sorted(os.listdir(aars)):
    for f in os.listdir(os.path.join(aars, name)):
        if f.endswith(".aar"):
            z = zipfile.ZipFile(os.path.join(aars, name, f))
            for n in z.namelist():
                if n.startswith("res/values") and n.endswith(".xml"):
                    macros.update(re.findall(r'<macro name="(\w+)">\s*([^<\s]+)\s*</macro>', z.read(n).decode()))
for name in sorted(os.listdir(aars)):
    for f in os.listdir(os.path.join(aars, name)):
        if not f.endswith(".aar"):
            continue
        z = zipfile.ZipFile(os.path.join(aars, name, f))
        names = z.namelist()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        if not rtxt.strip():
            continue
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        out = os.path.join(work, name)
        for n in res:
            if NEW_API.search(n.split("/")[1]):
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], data.decode())
                text = text.replace('"@id/', '"@+id/')
                data = text.encode()
            if n.endswith(".xml") and n.split("/")[1].startswith("values"):
                text = data.decode()
                text = re.sub(r"<id name=", '<item type="id" name=', text)
                text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
                text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
                text = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                data = text.encode()
            os.makedirs(os.path.dirname(os.path.join(out, n)), exist_ok=True)
            open(os.path.join(out, n), "wb").write(data)
        libs.append((package, os.path.join(out, "res") if res else None, rtxt))

ERR = re.compile(r"^(/\S+?):(\d+): error: (.*)")


def aapt(gen):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", APP_PACKAGES,
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for _, res, _ in libs:
        if res and os.path.isdir(res):
            cmd += ["-S", res]
    cmd += ["-I", framework, "-J", gen, "-F", apk]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    return subprocess.run(cmd, capture_output=True, text=True)


for _ in range(40):
    r = aapt(rdir)
    if r.returncode == 0:
        break
    drops = {}
    for line in (r.stdout + r.stderr).splitlines():
        m = ERR.match(line)
        if m and m.group(1).startswith(os.path.abspath(work)) and (
                "in package 'android'" in m.group(3) or "has already been defined" in m.group(3)
                or "Fraction types not allowed" in m.group(3)):
            attr = re.search(r"attribute '(\w+)'|\"android:(\w+)\"", m.group(3))
            drops.setdefault(m.group(1), set()).add((int(m.group(2)), attr and (attr.group(1) or attr.group(2))))
    missing = set(re.findall(r"unable to find attribute android:(\w+)", r.stdout + r.stderr))
    for d, _, fs in os.walk(work) if missing else ():
        for f in fs:
            if f.endswith(".xml"):
                path = os.path.join(d, f)
                text = open(path).read()
                new = re.sub(r'\s*<attr name="android:(%s)"\s*/>' % "|".join(missing), "", text)
                if new != text:
                    open(path, "w").write(new)
    if not drops and not missing:
        sys.exit(r.stdout + r.stderr)
    for path, lines in drops.items():
        text = open(path).read().split("\n")
        for n, attr in lines:
            line = text[n - 1]
            if re.match(r"\s*<\w+\b[^>]*/>\s*$", line) or re.match(r"\s*<(\w+)\b[^>]*>[^<]*</\1>\s*$", line):
                text[n - 1] = ""
            elif attr:
                text[n - 1] = re.sub(rf'<attr name="android:{attr}"/>|<item name="android:{attr}">[^<]*</item>', "", line)
            else:
                sys.exit(f"can't drop {path}:{n}: {line}")
        open(path, "w").write("\n".join(text))
else:
    sys.exit("aapt: too many rounds")

# The app's R, as aapt wrote it: (type, name) -> declaration
app_r = open(os.path.join(rdir, "org/telegram/messenger/R.java")).read()
decl = {}
for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", app_r, re.S):
    for m in re.finditer(r"public static final (int\[\]|int) (\w+)\s*=\s*(\{.*?\}|[^;]+);", body, re.S):
        decl[(cls, m.group(2))] = (m.group(1), m.group(3))

for package, _, rtxt in libs:
    classes = {}
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 3:
            continue
        kind, cls, name = parts[0], parts[1], parts[2]
        typ, value = decl.get((cls, name), (kind.replace("int[]", "int[]"), "{}" if kind == "int[]" else "0"))
        classes.setdefault(cls, []).append(f"        public static final {typ} {name} = {value};")
    path = os.path.join(rdir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"/* Made by .ci/aapt.py from the library's R.txt. */\npackage {package};\n\npublic final class R {{\n")
        for cls, fields in classes.items():
            f.write(f"    public static final class {cls} {{\n" + "\n".join(fields) + "\n    }\n")
        f.write("}\n")
