// Appels d'exemple du lancement : écrit, un message JSON par ligne comme la page les poste, chaque appel
// du plugin IxleLin, avec des données de widgets (majWidget) faites autour de l'heure courante.
const maintenant = new Date();
const deux = (n) => String(n).padStart(2, "0");
// Le jour local à n jours d'aujourd'hui, à l'heure hm (HH:mm), et sa clé yyyy-MM-dd.
const jour = (n, hm = "00:00") => new Date(maintenant.getFullYear(), maintenant.getMonth(),
  maintenant.getDate() + n, ...hm.split(":").map(Number));
const cle = (d) => `${d.getFullYear()}-${deux(d.getMonth() + 1)}-${deux(d.getDate())}`;

// Clé, nom, heure et iqama (sur certaines) des prières d'un jour, à Lyon en hiver.
const HEURES = [["fajr", "Fajr", "06:41", "07:05"], ["sunrise", "Lever", "08:24"], ["dhuhr", "Dhuhr", "12:48", "13:10"],
  ["asr", "Asr", "14:52"], ["maghrib", "Maghrib", "17:04", "17:09"], ["isha", "Isha", "18:39", "19:00"]];
const priere = (n, [c, nom, heure, ih]) => ({ cle: c, nom, t: jour(n, heure).getTime(), heure, ...(ih && { ih }) });

const hijri = (mois) => Object.fromEntries(new Intl.DateTimeFormat("fr-FR-u-ca-islamic-umalqura",
  { day: "numeric", month: mois, year: "numeric" }).formatToParts(maintenant).map((p) => [p.type, p.value]));
const h = hijri("long");
const donnees = {
  lieu: "Lyon", mosquee: "Grande Mosquée", mosqueeVille: "Lyon",
  jours: [0, 1].map((n) => ({ date: cle(jour(n)), prieres: HEURES.map((p) => priere(n, p)) })),
  jeune: [0, 1, 2, 3].map((n) => {
    const [f, m] = [priere(n, HEURES[0]), priere(n, HEURES[4])];
    return { d: cle(jour(n)), j: jour(n).toLocaleDateString("fr-FR", { day: "numeric", month: "short" }),
      f: f.t, fh: f.heure, m: m.t, mh: m.heure };
  }),
  hij: [{ d: cle(maintenant), txt: `${h.day} ${h.month} ${h.year}`, court: `${h.day} ${hijri("short").month}`,
    j: h.day, m: h.month, a: h.year }],
  lecture: { route: "coran|2|255", nom: "Al-Baqara", nar: "البقرة", v: 255, juz: 3,
    t: maintenant.getTime() - 3 * 3600000, ar: "ٱللَّهُ لَآ إِلَٰهَ إِلَّا هُوَ" },
  verset: { titre: "Le verset du jour", l: [{ ar: "إِنَّ مَعَ ٱلْعُسْرِ يُسْرًا", r: "94:6", route: "coran|94|6" },
    { ar: "فَٱذْكُرُونِىٓ أَذْكُرْكُمْ", r: "2:152", route: "coran|2|152" }] },
};

const image = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQr3IFIgYIBQAXvgN5TjC4FQAAAABJRU5ErkJggg==";
[
  ["getIcone", {}], ["routeWidget", {}], ["majWidget", { donnees: JSON.stringify(donnees) }],
  ["setIcone", { nom: "vert", auto: true, maintenant: true }], ["setIcone", { nom: "rouge" }], ["getIcone", {}],
  ["majWidget", { donnees: "" }], ["ouvrirLien", { url: "https://exemple.fr" }], ["ouvrirLien", { url: "javascript:alert(1)" }],
  ["setFondEcran", { image, ecran: "verrou" }], ["enregistrerImage", { image, nom: "mon image" }],
].forEach(([methodName, options], i) => console.log(JSON.stringify(
  { type: "message", callbackId: String(i + 1), pluginId: "IxleLin", methodName, options })));
